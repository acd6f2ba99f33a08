// Stand-in of the platform's CommonParam: the named parameters of a service registered in an EC session.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
