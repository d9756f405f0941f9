// Runs the stand-in of the game's web service by hand: java gameservice.Main [port].
package gameservice;

import java.util.concurrent.CountDownLatch;

public final class Main {
    public static void main(String[] args) throws InterruptedException {
        GameService service = GameService.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(service.url());
        new CountDownLatch(1).await(); // until the process is stopped
    }
}
