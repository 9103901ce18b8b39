// Stand-in of the Kingdee platform (kd.bos): hears uploads through a control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
