// Stand-in of the platform's Button.
package kd.bos.form.control;

public class Button extends Control {
}
