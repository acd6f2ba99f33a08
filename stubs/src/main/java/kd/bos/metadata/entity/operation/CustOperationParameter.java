// Stand-in of the platform's CustOperationParameter: an operation's custom parameter as the designer keeps it (text).
package kd.bos.metadata.entity.operation;

public class CustOperationParameter {
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
