// Stand-in of the platform's OperationTypeCache: which operation types act on the entity's data (save,
// submit, audit, delete, ...) rather than on the form alone (new, refresh, close, ...).
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> FORM_OPERATIONS = new HashSet<>(Arrays.asList("new", "refresh", "close",
        "copy", "view", "modify", "print", "exit", "first", "previous", "next", "last", "newentry", "deleteentry"));

    public static boolean isEntityOperation(String type) {
        return type != null && !type.isEmpty() && !FORM_OPERATIONS.contains(type);
    }
}
