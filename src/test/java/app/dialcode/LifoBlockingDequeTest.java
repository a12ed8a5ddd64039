/*
 * Checks that LifoBlockingDeque hands out the newest element first, whichever of add, offer or put
 * inserted it and whether take or poll removes it.
 */
package app.dialcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LifoBlockingDequeTest {
  @Test
  public void newestElementIsTakenFirst() throws Exception {
    LifoBlockingDeque<String> deque = new LifoBlockingDeque<>();
    deque.add("a");
    deque.offer("b");
    deque.put("c");
    assertEquals("c", deque.take());
    assertEquals("b", deque.poll());
    assertEquals("a", deque.take());
  }
}
