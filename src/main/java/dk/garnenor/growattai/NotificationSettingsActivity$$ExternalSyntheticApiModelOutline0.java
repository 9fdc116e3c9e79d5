/*
 * Declares an empty final class with no fields or methods.
 */
package dk.garnenor.growattai;

public final /* synthetic */ class NotificationSettingsActivity$$ExternalSyntheticApiModelOutline0 {
}
