/* Replacement for the base library kd.occ.ocbase: the base of the sales centre's operation plug-ins. */
package kd.occ.ocbase.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class OcBaseOperationServicePlugIn extends AbstractOperationServicePlugIn {
}
