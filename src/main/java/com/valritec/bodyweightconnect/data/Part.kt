/*
 * Holds one rule built by PartName.checkLogic, each field copied from the JSON key its
 * OperationsName constant names.
 */
package com.valritec.bodyweightconnect.data

data class Part(
    var operationOn: String,
    var condition: String,
    val axis: String,
    val operation: String,
    val subtract: String,
    val add: String,
    val conditionIsNumber: Boolean,
    val addIsNumber: Boolean,
    val subtractIsNumber: Boolean,
    val logicalOperator: String
)
