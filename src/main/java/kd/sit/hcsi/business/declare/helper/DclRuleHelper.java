/*
 * Builds the instruction text shown for a declaration-rule entry. It starts with the caption of
 * the fill-in mode and then adds one of three tails: declarations ignore welfare type, no welfare
 * type is enabled, or the enabled type names joined with the Chinese enumeration comma.
 */
package kd.sit.hcsi.business.declare.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;

/**
 * 申报规则分录说明
 */
public final class DclRuleHelper {
    private DclRuleHelper() {
    }

    /**
     * 按填入方式、是否需要福利类型与启用的福利类型生成分录说明
     *
     * @param modifyType     填入方式（其下拉文本写入说明）
     * @param hasWelfareType 申报需要福利类型 "1" 是 / "0" 否
     * @param welfareTypeMul 启用福利类型（多选基础资料）
     * @return 说明文本，填入方式为空时为空串
     */
    public static String getInstructionsTxt(String modifyType, String hasWelfareType, DynamicObjectCollection welfareTypeMul) {
        if (modifyType == null || modifyType.isEmpty()) {
            return "";
        }
        // Captions of the modifytype combo on hcsi_dclrule. When the field has no entry, an empty
        // map is used, so the raw key is shown instead: an uncaptioned "2" gives 填入方式：2；.
        Map<String, String> modifyTypes = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_dclrule", List.of("modifytype"), false)
            .getOrDefault("modifytype", Map.of());
        String text = ResManager.loadKDString("填入方式：{0}；", "DclRuleHelper_0", "sit-hcsi-business",
            modifyTypes.getOrDefault(modifyType, modifyType));
        // Any value other than "1", null included, counts as not needing a welfare type.
        if (!"1".equals(hasWelfareType)) {
            return text + ResManager.loadKDString("申报不区分福利类型。", "DclRuleHelper_1", "sit-hcsi-business");
        }
        List<String> names = new ArrayList<>();
        // A null collection is handled like an empty one and ends in the "none enabled" note.
        if (welfareTypeMul != null) {
            for (DynamicObject welfareType : welfareTypeMul) {
                DynamicObject type = welfareType.getDynamicObject("fbasedataid");
                if (type != null) {
                    // Falls back to the id when the name is null, so an unnamed type still appears
                    // in the list.
                    names.add(type.getString("name") == null ? type.getString("id") : type.getString("name"));
                }
            }
        }
        if (names.isEmpty()) {
            return text + ResManager.loadKDString("申报需要福利类型，未启用福利类型。", "DclRuleHelper_2", "sit-hcsi-business");
        }
        return text + ResManager.loadKDString("申报需要福利类型：{0}。", "DclRuleHelper_3", "sit-hcsi-business", String.join("、", names));
    }
}
