// Stand-in for the host platform: a business event.
package kd.bos.bec.model;

public class KDBizEvent {
}
