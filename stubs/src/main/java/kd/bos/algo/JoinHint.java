// Stand-in of the platform's JoinHint: how a join fills what one side lacks (numbers as 0 when nullAsZero).
package kd.bos.algo;

public class JoinHint {
    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
