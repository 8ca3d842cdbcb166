// Stand-in for the IranApps store client library (not served): the handle of a consume call,
// which the plug-in's retained fragment has room for; nothing in the plug-in uses one.
package ir.quavilin.iranapps.billing.helper.util;

public class ConsumeHelper {
}
