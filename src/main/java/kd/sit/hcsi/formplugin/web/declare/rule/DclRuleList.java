/*
 * On the version list page of the declaration rule history, hides the btlhiscompare button and
 * drops every operation column before the list columns are created. The page is recognised by the
 * hisPage custom parameter matching VERSION_LIST_PAGE. Other pages are left unchanged.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <pre>
 * 功能描述：申报规则列表界面
 * </pre>
 */
public final class DclRuleList extends AbstractListPlugin {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 获取当前界面页面标识
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The cast assumes a String; a missing parameter yields null, which never matches, so the
        // list stays unchanged.
        String hisPage = (String) customParams.get("hisPage");
        if (HRStringUtils.equals(HisPageEnum.VERSION_LIST_PAGE.getPage(), hisPage)) {
            // 版本列表页隐藏版本对比按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"btlhiscompare"});
            // 版本列表页隐藏列表行操作列
            args.getListColumns().removeIf(iListColumn -> iListColumn instanceof ListOperationColumn);
        }
    }
}
