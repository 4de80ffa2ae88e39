/*
 * Holds the key strings of a rule object in the JSON exercise template, such as operationOn, axis,
 * add and subtract. addIsNumber, conditionIsNumber and subtractIsNumber all hold the same key,
 * conditionIsNumber.
 */
package com.valritec.bodyweightconnect.data;

public final class OperationsName {

    public static final String add = "add";

    public static final String addIsNumber = "conditionIsNumber";

    public static final String axis = "axis";

    public static final String condition = "condition";

    public static final String conditionIsNumber = "conditionIsNumber";

    public static final OperationsName INSTANCE;

    public static final String logicalOperator = "logicalOperator";

    public static final String operation = "operation";

    public static final String operationOn = "operationOn";

    public static final String subtract = "subtract";

    public static final String subtractIsNumber = "conditionIsNumber";

    static {
        // Created once here; the constructor is private, so this is the only object of the class.
        INSTANCE = new OperationsName();
    }

    private OperationsName() {
    }
}
