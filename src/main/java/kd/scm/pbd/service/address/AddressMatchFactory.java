package kd.scm.pbd.service.address;

/**
 * description: 按电商类型获取行政区域匹配器
 */
public class AddressMatchFactory {
    /**
     * 获取匹配器，各电商类型共用同一匹配规则
     *
     * @param ecType 电商类型
     * @return 匹配器
     */
    public static IAddressMatcher getFactory(String ecType) {
        // ecType is ignored; each call returns a new matcher.
        return new CommonAddressMatcher();
    }
}
