/*
 * Runnable run on the UI thread that asks the observer's fragment to refresh its empty-state view.
 */
package th.co.zaltefen.mpay.ui;

class EmptyViewUpdater implements Runnable {

    final EmptyViewObserver observer;

    EmptyViewUpdater(EmptyViewObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.fragment.updateEmptyView(observer.view);
    }
}
