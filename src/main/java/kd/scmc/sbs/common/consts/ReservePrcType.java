/*
 * Maps each reservation handling mode to the number string stored for it, read through getNumber.
 */
package kd.scmc.sbs.common.consts;

/**
 * 预留处理方式：手工预留（sbs_reservation.reserveprctype = "1"）、自动预留
 */
public enum ReservePrcType {
    RESERVE("1"),
    AUTORESREVE("2");

    private final String number;

    ReservePrcType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
