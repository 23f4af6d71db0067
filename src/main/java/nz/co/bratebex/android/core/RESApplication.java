package nz.co.bratebex.android.core;

import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.model.RESApplicationModel;

/**
 * The application of this build, named in the manifest. It supplies this build's model.
 */
public class RESApplication extends RESApplicationBase
{
  @Override
  protected RESApplicationModelBase createApplicationModel()
  {
    return new RESApplicationModel(this);
  }
}
