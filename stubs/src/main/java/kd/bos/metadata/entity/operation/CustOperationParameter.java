// Stand-in of the platform's CustOperationParameter: the parameter string of an operation, edited in the designer.
package kd.bos.metadata.entity.operation;

public class CustOperationParameter {
    private String parameter;

    public CustOperationParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
