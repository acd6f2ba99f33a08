// Stand-in of the platform's UploadListener: hears the files uploaded through a button.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }
}
