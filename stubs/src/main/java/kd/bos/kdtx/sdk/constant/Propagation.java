// Stand-in of the platform's Propagation: how an EC session joins a transaction.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
    REQUIRES_NEW
}
