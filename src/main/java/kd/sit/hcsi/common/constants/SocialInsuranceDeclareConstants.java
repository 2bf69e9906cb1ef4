package kd.sit.hcsi.common.constants;

/**
 * 社保申报常量（申报规则、申报人员变更界面共用）
 */
public interface SocialInsuranceDeclareConstants {
}
