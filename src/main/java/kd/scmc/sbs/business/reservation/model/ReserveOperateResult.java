/*
 * Records the outcome of a reservation run, shared by all its steps. It starts as success with
 * empty message texts.
 */
package kd.scmc.sbs.business.reservation.model;

/**
 * 预留处理结果：各步骤共用，初始为成功且无消息
 */
public class ReserveOperateResult {

    private boolean suceese = true;

    private String message = "";

    private String errorMessage = "";

    public boolean isSuceese() {
        return suceese;
    }

    public void setSuceese(boolean suceese) {
        this.suceese = suceese;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Joins the status word, the message and the error message with no separator between the
        // two messages. For example, a failure with message A and error B gives "failed AB".
        return (suceese ? "success " : "failed ") + message + errorMessage;
    }
}
