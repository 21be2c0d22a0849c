/*
 * The adaptive engine's two states.
 */
package app.location;

public enum TrackingState {
    MOVING,
    STATIONARY
}
