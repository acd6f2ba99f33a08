// Stand-in of the platform's OperationResult: whether an operation ran, and the validators' messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<String> messages = new ArrayList<>();
    private boolean cancelled;

    public boolean isSuccess() {
        return !cancelled && messages.isEmpty();
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success" : "refused") + " " + messages;
    }
}
