package solberel.resource;

import java.io.InputStream;
import java.util.List;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of DirectoryFormatterService; format is the operation that
 * ResourceService.formatDirectory invokes.
 */
public interface DirectoryFormatterServiceMBean extends ServiceMBean
{
  /**
   * ResourceService.formatDirectory invokes this operation by its name and signature.
   */
  public InputStream format(String path, List members);
}
