interface Activity {
    boolean isActive();
    void finish();
    void handle(int code);
}
