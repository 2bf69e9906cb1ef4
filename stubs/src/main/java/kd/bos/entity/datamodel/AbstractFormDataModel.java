// Stand-in for the host platform's form data model base class that plugins cast the model to; host.HostModel extends it.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
