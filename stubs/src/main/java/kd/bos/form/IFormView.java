// Stand-in for the host platform's form view.
package kd.bos.form;

public interface IFormView {
    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);
}
