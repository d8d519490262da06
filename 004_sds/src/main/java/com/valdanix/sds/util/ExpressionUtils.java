/*
 * Checks, inspects and evaluates formula strings. A shared static JEXL engine parses expressions
 * to test their syntax and to list their variable paths. FormulaCalculator, created fresh for each
 * call, produces numeric results. simpleEvaluate compiles a new Janino expression over double
 * parameters on every call.
 */
package com.valdanix.sds.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.valdanix.sds.job.formula.FormulaCalculator;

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

public class ExpressionUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExpressionUtils.class);
    private static final Engine JEXL = new Engine();

    /**
     * Any Throwable from parsing, including errors, yields false. The throwable sits last in the
     * argument array, so SLF4J logs it with its stack trace after filling both placeholders.
     */
    public static boolean isValidExpression(String exp) {
        try {
            JEXL.createExpression(exp);
            return true;
        } catch (Throwable t) {
            logger.error("表达式{}配置错误{}。", new Object[]{exp, t.getMessage(), t});
            return false;
        }
    }

    /**
     * A parse failure returns an empty list, so a broken expression and one with no variables look
     * the same to the caller.
     */
    public static List<String> getVariables(String exp) {
        JexlExpression je;
        try {
            je = JEXL.createExpression(exp);
        } catch (Throwable t) {
            logger.error("表达式{}配置错误{}。", new Object[]{exp, t.getMessage(), t});
            return Collections.emptyList();
        }
        return getVariables(je);
    }

    /**
     * Any checked or runtime failure is logged and then rethrown as a RuntimeException with a
     * fixed message, so the cause appears only in the log.
     */
    public static Number getNumber(String exp, Map<String,Number> mapVars) {
        FormulaCalculator formulaCalculator = new FormulaCalculator();
        try {
            formulaCalculator.setFormula(exp);
            formulaCalculator.setVars(mapVars);
            return formulaCalculator.calculate();
        } catch (Exception e) {
            logger.error(e.toString(),e);
            throw new RuntimeException("计算失败");
        }
    }

    /**
     * The cast to Script holds only for expressions produced by the internal JEXL engine. Each
     * variable comes as path segments that are joined with dots, so ["a","b"] becomes "a.b".
     * Result order follows the set's iteration.
     */
    public static List<String> getVariables(JexlExpression je) {
        List<String> metricDefIds = Lists.newArrayList();
        Set<List<String>> variables = ((Script) je).getVariables();
        for (List<String> var : variables) {
            metricDefIds.add(Joiner.on(".").join(var));
        }
        return metricDefIds;
    }


    private static final ExpressionEvaluator EE = new ExpressionEvaluator();

    static {
        EE.setParameters(new String[]{"x"}, new Class[]{double.class});
        EE.setExpressionType(double.class);
    }

    @SneakyThrows
    public static double simpleEvaluate(String equation, Map<String, Double> params) {
        ExpressionEvaluator ee = new ExpressionEvaluator();
        Class<?>[] argTypes = new Class[params.size()];
        Arrays.fill(argTypes, double.class);
        ee.setParameters(params.keySet().toArray(new String[0]), argTypes);
        ee.setExpressionType(double.class);
        ee.cook(equation);
        return (Double) ee.evaluate(params.values().toArray());
    }
}
