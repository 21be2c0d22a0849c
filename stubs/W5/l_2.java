/* Stand-in for the Flutter message codec; messages stay objects in process, so it has no members. */
package W5;

public class l_2 {
}
