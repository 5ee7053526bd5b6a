/**
 * The activity behind the throbber while RequestWorker fetches a page for the
 * server: active as long as the same request is running.
 */
final class ProgressActivity implements Activity {
    private int failed;

    ProgressActivity(int failed) {
        this.failed = failed;
    }

    public boolean isActive() {
        RequestWorker worker = RequestWorker.instance;
        return worker != null && worker.phase >= 0 && worker.failures == failed;
    }

    public void finish() {
        if (RequestWorker.instance != null) {
            RequestWorker.instance.reset();
        }
    }

    public void handle(int code) {
    }
}
