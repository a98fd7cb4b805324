/*
 * build must run before getResult, since getResult walks the postfix list build leaves in formula.
 * Building takes two passes. The first joins the WhereItem list into an infix sequence of
 * operands, AND/OR operators and brackets. The second reorders that sequence with an operator
 * stack by the priorities map. getResult then checks each operand against the row through
 * LocalDSComparisonHelper and folds the booleans on a stack.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.DataSourceRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * Turns a flat list of where items into a boolean formula and evaluates it against a row. The
 * formula is written in postfix (reverse Polish) order.
 */
class WhereClause {
    private List<FormulaItem> infixFormula;
    private List<FormulaItem> formula;
    /**
     * A lower number binds tighter: AND (1) is applied before OR (2). The map is refilled on each
     * build call.
     */
    HashMap<String, Integer> priorities = new HashMap<>();

    public void build(List<WhereItem> queryItems) {
        priorities.clear();
        priorities.put("OR", 2);
        priorities.put("AND", 1);
        List<FormulaItem> infixFormula = makeInfixNotation(queryItems);

        formula = makePostfixNotation(infixFormula);
        this.infixFormula = infixFormula;
    }

    private List<FormulaItem> makePostfixNotation(List<FormulaItem> infixFormula) {
        List<FormulaItem> out = new ArrayList<>();
        Queue<FormulaItem> queue = new LinkedList<>();
        Stack<FormulaItem> stack = new Stack<>();
        for (FormulaItem formulaItem : infixFormula) {
            if (formulaItem.type == FormulaItem.ItemType.OPERAND) {
                queue.add(formulaItem);
            } else if (formulaItem.type == FormulaItem.ItemType.OPERATOR) {
                // Pops stacked operators whose priority number is not larger than the incoming
                // one, so equal operators group left to right. Trace a AND b OR c: on OR, AND is
                // popped since 2 - 1 >= 0, giving a b AND c OR. Trace a OR b AND c: OR stays since
                // 1 - 2 < 0, giving a b c AND OR.
                while (!stack.isEmpty()
                        && stack.peek().type != FormulaItem.ItemType.LEFT_BRACKET
                        && compareOperators(formulaItem, stack.peek()) >= 0) {
                    queue.add(stack.pop());
                }
                stack.push(formulaItem);
            } else if (formulaItem.type == FormulaItem.ItemType.LEFT_BRACKET) {
                stack.push(formulaItem);
            } else if (formulaItem.type == FormulaItem.ItemType.RIGHT_BRACKET) {
                while (!stack.isEmpty() && stack.peek().type != FormulaItem.ItemType.LEFT_BRACKET) {
                    queue.add(stack.pop());
                }
                // A right bracket with no open left bracket below it throws
                // IllegalArgumentException.
                if (stack.isEmpty()) {
                    throw new IllegalArgumentException("Unbalanced brackets");
                }
                // Drops the matched left bracket, so matched brackets never reach the output.
                stack.pop();
            }
        }


        // Operands and popped operators were queued in output order; operators still stacked are
        // appended after them, top first.
        out.addAll(queue);

        while (!stack.isEmpty()) {
            out.add(stack.pop());
        }

        return out;
    }

    private int compareOperators(FormulaItem operator1, FormulaItem operator2) {
        Integer p1 = priorities.get(operator1.operator);
        Integer p2 = priorities.get(operator2.operator);
        // Positive when operator1 binds more loosely than operator2, e.g. OR against AND gives 2 -
        // 1 = 1.
        return p1 - p2;
    }

    private List<FormulaItem> makeInfixNotation(List<WhereItem> queryItems) {
        List<FormulaItem> infixFormula = new ArrayList<>();
        for (int i = 0; i < queryItems.size(); i++) {
            WhereItem queryItem = queryItems.get(i);
            if (queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET
                    && queryItem.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeOperand(queryItem));
            }
            if (queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                infixFormula.add(FormulaItem.makeLeftBracket(queryItem));
            }
            if (queryItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeRightBracket(queryItem));
            }
            // Each item's comparator becomes the operator joining it to the next item, so the last
            // item's comparator and that of any item followed by a right bracket are dropped, and
            // a left bracket's is never used. Example: [LEFT_BRACKET, a(AND), b(OR),
            // RIGHT_BRACKET(AND), c] gives ( a AND b ) AND c.
            if (i < queryItems.size() - 1
                    && queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET
                    && queryItems.get(i + 1).getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeOperator(queryItem));
            }
        }
        return infixFormula;
    }

    public Boolean getResult(DataSourceRecord row) throws Exception {
        Stack<Boolean> stack = new Stack<>();
        for (FormulaItem item : formula) {
            if (item.type == FormulaItem.ItemType.OPERAND) {
                // A field missing from the row's data map is passed to the comparison helper as
                // null.
                String fieldId = item.queryItem.getField().getId();
                stack.push(LocalDSComparisonHelper.rowWasPassedFilterItem(row.getDataMap().get(fieldId), item.queryItem));
            } else if (item.type == FormulaItem.ItemType.OPERATOR) {
                // The right operand is popped first because it was pushed last.
                Boolean rightOperand = stack.pop();
                Boolean leftOperand = stack.pop();
                Boolean result;
                if (item.operator.equals("OR")) {
                    // The non-short-circuit | and & are used because both operands are already
                    // evaluated booleans.
                    result = leftOperand | rightOperand;
                } else if (item.operator.equals("AND")) {
                    result = leftOperand & rightOperand;
                } else {
                    throw new Exception("Invalid formula");
                }
                stack.push(result);
            }
        }
        // An empty formula makes this pop throw EmptyStackException; any value left after it means
        // operands outnumbered operators.
        Boolean result = stack.pop();
        if (!stack.isEmpty()) {
            throw new Exception("Invalid result");
        }
        return result;
    }

    /**
     * One token of the formula: every kind keeps the WhereItem it came from, and only operators
     * carry an operator string.
     */
    public static class FormulaItem {
        public enum ItemType {
            OPERAND, OPERATOR, LEFT_BRACKET, RIGHT_BRACKET
        }

        public FormulaItem.ItemType type;
        public WhereItem queryItem;
        public String operator;

        public static FormulaItem makeOperand(WhereItem queryItem) {
            FormulaItem result = new FormulaItem();
            result.type = ItemType.OPERAND;
            result.queryItem = queryItem;
            return result;
        }

        public static FormulaItem makeOperator(WhereItem queryItem) {
            FormulaItem result = new FormulaItem();
            result.type = ItemType.OPERATOR;
            // This comparator string is matched literally against "OR" and "AND", both in
            // getResult and as the key into the priorities map.
            result.operator = queryItem.getComparator();
            result.queryItem = queryItem;
            return result;
        }

        public static FormulaItem makeLeftBracket(WhereItem queryItem) {
            FormulaItem result = new FormulaItem();
            result.type = ItemType.LEFT_BRACKET;
            result.queryItem = queryItem;
            return result;
        }

        public static FormulaItem makeRightBracket(WhereItem queryItem) {
            FormulaItem result = new FormulaItem();
            result.type = ItemType.RIGHT_BRACKET;
            result.queryItem = queryItem;
            return result;
        }
    }
}
