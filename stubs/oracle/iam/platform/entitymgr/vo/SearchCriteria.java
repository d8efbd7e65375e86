/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a search condition on one attribute.
 */
package oracle.iam.platform.entitymgr.vo;

import java.io.Serializable;

public class SearchCriteria implements Serializable {

    public enum Operator {
        EQUAL
    }

    private final Object firstArgument;
    private final Object secondArgument;
    private final Operator operator;

    public SearchCriteria(Object firstArgument, Object secondArgument, Operator operator) {
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
        this.operator = operator;
    }

    /** The attribute's name. */
    public Object getFirstArgument() {
        return firstArgument;
    }

    /** The value; "*" matches any. */
    public Object getSecondArgument() {
        return secondArgument;
    }
}
