final class Platform { static int variant = 6; }
