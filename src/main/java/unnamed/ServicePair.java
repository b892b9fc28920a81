/*
 * Holds a Settings2 and a ConnectionSpecHolder together in two final, publicly readable fields.
 */
package unnamed;

public final class ServicePair {

	public final Settings2 first;
	public final ConnectionSpecHolder second;
	
	public ServicePair(Settings2 first, ConnectionSpecHolder second) {
		this.first = first;
		this.second = second;
	}
	
	
}
