// Stand-in for the iSit host's own type, which no registry serves: the host hands the
// component its data rows under this interface. No member of it is called here.
package iSit.iDocumentFactories;

public interface ISITTemplateEngineDataRow
{
}
