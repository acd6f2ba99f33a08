// Stand-in of the platform's ReservationEnum: keys of the reservation parameter setting (bill field mapping).
package kd.bos.ext.scmc.paramentity.bizrule.reserve.consts;

public enum ReservationEnum {
    KEY_ENTRYFILED("billentry"),
    KEY_BASEQTY("demandbaseunitqty");

    private final String filed;

    ReservationEnum(String filed) {
        this.filed = filed;
    }

    public String getFiled() {
        return filed;
    }
}
