// Stand-in for the maker's SDK marker of a plug-in class.
package kd.sdk.plugin;

public interface Plugin {
}
