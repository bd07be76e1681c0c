package melvavo.panels;

/** A tab page that holds resources to release when its tab is closed or the window ends. */
public interface DisposableView {
    void disposeView();
}
