package kd.scm.pbd.domain.model.esconfig;

import java.util.Map;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * @desc: es聚合字段能力，聚合字段可以设置自定义逻辑，自由绑定输出字段进行输出
 */
public interface EsAggHandler {

    /**
     * @desc: 聚合字段的es数据生成器
     */
    AggregationBuilder generateBuilder();

    /**
     * @desc: 聚合字段获取结果，自定义输出结果转换
     */
    Map<String, Object> resolveAggResult(Aggregation agg);

}
