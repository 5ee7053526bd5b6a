final class ProgressActivity implements Activity {
    ProgressActivity(int failed) {
    }
    public boolean isActive() { return false; }
    public void finish() { }
    public void handle(int code) { }
}
