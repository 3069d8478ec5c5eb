/*
 * Form plugin with no handlers, relying only on AbstractFormPlugin's inherited behaviour.
 */
package kd.scm.sou.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SouCompareToolSelectRowPlugin extends AbstractFormPlugin {

}
