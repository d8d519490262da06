/*
 * Evaluates a JEXL formula against named numeric variables: setFormula and setVars fill the shared
 * formula and varMap fields, and calculate parses the formula and evaluates it through an inner
 * JexlContext that reads varMap.
 */
package com.valdanix.sds.job.formula;

import java.util.Map;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;

/**
 * 公式计算工具
 * 
 */
public class FormulaCalculator {
	
	String formula;
	Map varMap;	//存放变量的Map
	// 使用jexl, 需要实现jexlContext
	JexlContext jexlContext = new JexlContext(){
		public Map getVars() {
			return varMap;
		}
		public void setVars(Map vars) {
			varMap.clear();
			varMap.putAll(vars);
		}};


	public void setFormula(String formula) throws Exception {
		validateFormula(formula);
		this.formula = formula;
	}
	
	private void validateFormula(String formula) throws Exception {
	}

	/**
	 * 设置变量到公式
	 */
	public void setVars(Map<String,Number> vars) {
		// Keeps a reference to the caller's map rather than a copy, so later changes to it show up
		// in the next calculate.
		this.varMap = vars;
	}
	
	/**
	 * 调用前必须使用setFormula设置公式, 使用setVars设置公式中的变量
	 */
	public Number calculate() throws Exception {
		Expression e = ExpressionFactory.createExpression(formula);
		return (Number) e.evaluate(jexlContext);
	}
}
