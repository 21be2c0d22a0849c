/* Stand-in for the Flutter message codec; messages stay objects in process, so it has no members. */
package io.flutter.plugin.common;

public class MessageCodec {
}
