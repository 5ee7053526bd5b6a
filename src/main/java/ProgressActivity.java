/**
 * The activity behind the throbber while RequestWorker fetches a page for the
 * server: active as long as the same request is running.
 */
final class ProgressActivity implements Activity {
    private int completedAtStart;

    ProgressActivity(int completedAtStart) {
        this.completedAtStart = completedAtStart;
    }

    public boolean isActive() {
        RequestWorker worker = RequestWorker.instance;
        return worker != null && worker.phase >= 0 && worker.completed == completedAtStart;
    }

    public void finish() {
        if (RequestWorker.instance != null) {
            RequestWorker.instance.reset();
        }
    }

    public void handle(int code) {
    }
}
