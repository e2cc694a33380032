/*
 * Six network requirement constants, declared in a fixed order that sets their ordinals.
 */
package work.core;

public enum NetworkType
{
	NOT_REQUIRED,
	CONNECTED,
	UNMETERED,
	NOT_ROAMING,
	METERED,
	TEMPORARILY_UNMETERED
}
