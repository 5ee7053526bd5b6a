final class DeviceInfo { static int memorySize = 0; }
