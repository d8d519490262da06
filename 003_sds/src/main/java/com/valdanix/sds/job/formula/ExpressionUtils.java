/*
 * Wraps two expression engines. A shared JEXL engine parses formulas to validate them and to list
 * their variable paths. Janino compiles a formula into a double-valued expression over named
 * double parameters and then evaluates it. Parse failures are logged and become false or an empty
 * list, while evaluation failures surface as exceptions.
 */
package com.valdanix.sds.job.formula;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.internal.Engine;
import org.apache.commons.jexl3.internal.Script;
import org.codehaus.janino.ExpressionEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * std表达式工具类
 *
 */
public class ExpressionUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExpressionUtils.class);
    private static final Engine JEXL = new Engine();

    /**
     * 判断是否是有效的表达式
     */
    public static boolean isValidExpression(String expression) {
        // Any Throwable from parsing counts as invalid, not just parse exceptions.
        try {
            JEXL.createExpression(expression);
        } catch (Throwable t) {
            logger.error("表达式{}配置错误{}。", expression, t.getMessage(), t);
            return false;
        }
        return true;
    }

    public static List<String> getVariables(String expression) {
        JexlExpression exp = null;
        try {
            exp = JEXL.createExpression(expression);
        } catch (Throwable t) {
            logger.error("表达式{}配置错误{}。", expression, t.getMessage(), t);
            return Collections.emptyList();
        }
        return getVariables(exp);
    }


    public static Number getNumber(String expression, Map<String, Number> mapVars) {
        FormulaCalculator formulaCalculator = new FormulaCalculator();
        try {
            formulaCalculator.setFormula(expression);
            formulaCalculator.setVars(mapVars);
            return formulaCalculator.calculate();
        } catch (Exception e) {
            // The original exception is not attached, so only this message reaches the caller.
            throw new RuntimeException("计算失败");
        }
    }


    public static List<String> getVariables(JexlExpression exp) {
        List<String> metricDefIds = Lists.newArrayList();
        // The cast assumes the expression came from the internal Engine. Each variable is a list
        // of path segments, so a.b becomes "a.b" after joining.
        Set<List<String>> variables = ((Script) exp).getVariables();
        for (List<String> var : variables) {
            metricDefIds.add(Joiner.on(".").join(var));
        }
        return metricDefIds;
    }

    private static final ExpressionEvaluator EE;

    static {
        EE = new ExpressionEvaluator();
        EE.setParameters(new String[]{"x"}, new Class[]{double.class});
        EE.setExpressionType(double.class);
    }

    @SneakyThrows
    public static double simpleEvaluate(String expression, Map<String, Double> values) {
        ExpressionEvaluator ee = new ExpressionEvaluator();
        Class[] types = new Class[values.size()];
        Arrays.fill(types, double.class);
        // keySet and values of the same unmodified map iterate in the same order, so each name
        // lines up with its value. Every parameter is typed double.
        ee.setParameters(values.keySet().toArray(new String[0]), types);
        ee.setExpressionType(double.class);
        ee.cook(expression);
        return (double) ee.evaluate(values.values().toArray());
    }
}
