/**
 * Thread whose run starts the executable at a fixed path relative to the working directory; a
 * failed launch is only printed.
 */
class UninstallOnShutdownHook extends Thread {
    public void run() {
        String[] cmd = new String[1];
        cmd[0] = "../UninstallerData/Uninstall wieplan 2.0.exe";

        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            System.out.println("Cant uninstall!");
            e.printStackTrace();
        }
    }
}
