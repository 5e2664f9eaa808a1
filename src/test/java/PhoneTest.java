import org.junit.After;

/** A test of the game running on a Phone, which is stopped after each test. */
public abstract class PhoneTest {
   Phone phone;

   @After
   public void stop() {
      if (phone != null) {
         phone.stop();
      }
   }
}
