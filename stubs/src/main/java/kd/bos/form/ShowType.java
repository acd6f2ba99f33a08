// Stand-in of the platform's ShowType: how a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
