// Stand-in of the platform's MessageBoxResult: the answer to a message box (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
