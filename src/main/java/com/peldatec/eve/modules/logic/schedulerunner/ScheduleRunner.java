/*
 * Runs one scheduled task and records how it went. `init` stores the schedule and a fresh argument
 * map, then `call` picks a handler by the schedule's action type: backup, CSV export or import,
 * report, Java plugin, accounting export, currency import, data export, part cost snapshot, sales
 * order expiry or gateway payment import. Handlers report results through `saveLastRun` on the
 * injected `self` bean, which writes a history row and emails the schedule's address for messages
 * not starting with "Success". Export handlers share `getFileForExport` and `checkFile` to choose
 * and create the target file. The `schedule` and `args` fields hold per-run state, so `init` must
 * come before `call`.
 */
package com.peldatec.eve.modules.logic.schedulerunner;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.database.DatabaseBackup;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.general.LogicDataExport;
import com.peldatec.eve.modules.logic.payment.LogicPaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.inventory.PartCost;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.TimerTask.IFBRunnable;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbdata.inventory.PartCostHistoryFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.FbScheduleHistoryFpo;
import com.dortevia.fbdata.transformers.part.CurrentQuantityTransformer;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.importexport.Export;
import com.dortevia.importexport.Import;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.plugins.ScheduledFishbowlPlugin;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.schedule.ReportsFileType;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleRunner extends ImplController implements Callable<Object>
{
	/**
	 * The schedule being run, set by `init`; every handler reads its directory, file name, mask,
	 * subtype or parameters from here.
	 */
	private FbScheduleFpo schedule;
	/**
	 * Options passed to the export and import helpers; the CSV export adds include flags and the
	 * CSV import adds a pricing-update flag before use.
	 */
	private HashMap args;

	@Autowired private ScheduleRunner self;
	@Autowired private CostManager costManager;
	@Autowired private LogicDataExport logicDataExport;
	@Autowired private LogicSchedule logicSchedule;
	@Autowired private LogicReport logicReport;
	@Autowired private LogicLocationGroup logicLocationGroup;
	@Autowired private LogicPaymentGateway logicPaymentGateway;

	@Autowired
	private LogicSysProperties logicSysProperties;

	public CostManager getCostManager()
	{
		return costManager;
	}

	public LogicDataExport getLogicDataExport()
	{
		return logicDataExport;
	}

	public LogicReport getLogicReport()
	{
		return logicReport;
	}

	public LogicSchedule getLogicSchedule()
	{
		return logicSchedule;
	}

	/**
	 * Replaces `args` with an empty map, so flags put there by an earlier run on this bean do not
	 * carry into the next one.
	 */
	public void init(FbScheduleFpo schedule)
	{
		this.args = new HashMap();
		this.schedule = schedule;
	}

	/**
	 * Runs the handler for the action type. The server cache is pushed only when the handler
	 * returns without throwing. `ThreadDeath` is swallowed. Any other throwable is logged but not
	 * written to the schedule history. The temp cache is cleared in every case, and the result is
	 * always null.
	 */
	@Override
	@FbTransactional
	public Object call()
	{
		FBLogger.info("Running Scheduled Task: " + schedule.getName());
		try
		{
			switch (ScheduleActionTypeConst.getConstant(schedule.getActionTypeId()))
			{
			case DB_BACKUP:
				doBackup();
				break;
			case EXPORT:
				doCsvExport();
				break;
			case REPORT:
				doReport();
				break;
			case JAVA_CLASS:
				doJava();
				break;
			case ACCOUNTING_EXPORT:
				doAccountingExport();
				break;
			case IMPORT:
				doCsvImport();
				break;
			case CURRENCY:
				doCurrencyImport();
				break;
			case DATA:
				doDataExport();
				break;
			case PART_COST:
				doPartCost();
				break;
			case EXPIRE_SO:
				doExpireSalesOrders();
				break;
			case IMPORT_GATEWAY_PAYMENTS:
				doImportGatewayPayments();
				break;
			default:
				FBLogger.error("Unsupported Schedule Type.");
				break;
			}

			ServerCache.pushServerCache(getEveModule().getBroadcaster());
		}
		catch (ThreadDeath ignore)
		{
		}
		catch (Throwable t)
		{
			FBLogger.error(t.getMessage(), t);
		}
		finally
		{
			FBLogger.info("Finished Scheduled Task: " + schedule.getName());
			ServerCache.clearTempCache();
		}

		return null;
	}

	
	/**
	 * A day setting of zero or less turns expiry off; that early return writes no history row.
	 */
	private void doExpireSalesOrders()
	{
		if (SystemPropertyConst.SO_EXPIRED_DAYS.getInt() <= 0)
		{
			return;
		}

		getSoRepository().expireSalesOrders();

		self.saveLastRun("Success");
	}
	
	
	/**
	 * Imports the payments made online through the payment gateway since the last import (the
	 * gateway reads that time from its setting) and keeps them as POS transactions.
	 */
	private void doImportGatewayPayments()
	{
		PaymentGateway gateway = logicPaymentGateway.getPaymentGateway();
		if (gateway == null)
		{
			self.saveLastRun("No payment gateway is set up.");
			return;
		}

		// The same instant is handed to the gateway and later stored as the last-run setting, so
		// the next import picks up from this run's start.
		Date now = new Date();
		List<PosTransactionFpo> payments;
		try
		{
			payments = gateway.importGatewayPayments(getPosTransactionRepository(), getSoRepository(), now);
		}
		catch (FBException | URISyntaxException e)
		{
			FBLogger.error(e.getMessage(), e);
			self.saveLastRun(e.getMessage());
			return;
		}
		// A gateway that cannot import payments returns null.
		if (payments != null)
		{
			for (PosTransactionFpo payment : payments)
			{
				getPosTransactionRepository().save(payment);
			}
		}
		// This is reached only after every returned payment is saved. On an import exception the
		// method returns first and the setting stays as it was, so the next run covers the same
		// period again.
		logicSysProperties.setProperty(SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getName(),
				Util.DATE_SQL_FORMATTER.format(now));

		self.saveLastRun("Success");
	}

	/**
	 * Takes a cost snapshot of every part the repository returns with a quantity. All rows of one
	 * run share one capture time, which makes them easy to group later.
	 */
	private void doPartCost()
	{
		Date now = new Date();

		List<CurrentQuantityTransformer> allWithQty = getPartRepository().findAllWithQty();
		for (CurrentQuantityTransformer partData : allWithQty)
		{
			PartCostHistoryFpo partCostHistory = new PartCostHistoryFpo();
			partCostHistory.setPartId(partData.getPartId());
			partCostHistory.setDateCaptured(now);
			partCostHistory.setQuantity(partData.getQty());

			PartCost partCost = getCostManager().createPartCost(partData.getPartId(), partData.getQty());
			partCostHistory.setAvgCost(partCost.getAvgCost());
			partCostHistory.setStdCost(partCost.getStdCost());
			partCostHistory.setTotalCost(partCost.getTotalCost());
			Money nextCost;
			// LIFO costing records the LIFO next cost; any other costing method records the FIFO
			// cost.
			if (CostManager.getCostingMethod() == CostingMethodConst.CM_LIFO)
			{
				nextCost = partCost.getLIFOCost();
			}
			else
				nextCost = partCost.getFIFOCost();
			partCostHistory.setNextCost(nextCost);

			getPartCostHistoryRepository().save(partCostHistory);
		}

		self.saveLastRun("Success");
	}

	/**
	 * Writes the rows of a stored data-export query as a CSV file, with the header row first.
	 */
	private void doDataExport()
	{
		String directory = schedule.getDirectory();
		String fileName = schedule.getFileMask();
		// Only the part before the first dot is kept as the base name. A mask of "parts.v2.csv"
		// becomes "parts", and the file becomes "<directory>/parts.csv".
		if (fileName.contains("."))
		{
			fileName = fileName.substring(0, fileName.indexOf('.'));
		}
		File file = getFileForExport(directory, fileName, ReportsFileType.CSV.getName());

		String errorMessage = checkFile(file, directory);
		if (!Util.isEmpty(errorMessage))
		{
			self.saveLastRun(errorMessage);
			return;
		}

		// The subtype holds the export id before the first colon; for "12:Parts" the id is 12. A
		// non-numeric id makes `parseInt` throw, which `call` catches and logs.
		String dataExportId = schedule.getActionSubType().split(":", 2)[0];
		DataExportFpo dataExport = getLogicDataExport().findDataExport(Integer.parseInt(dataExportId));
		DataExportResult dataExportResult = getLogicDataExport().runQuery(dataExport.getDataQuery());
		List<StringRowData> rowList = new ArrayList<>();
		StringRowData headerRowData = new StringRowData(dataExportResult.getHeaders().toArray());
		rowList.add(headerRowData);
		for (List<Serializable> row : dataExportResult.getResults())
		{
			StringRowData rowData = new StringRowData(row.toArray());
			rowList.add(rowData);
		}
		writeExportedDataToFile(file, rowList);
	}

	/**
	 * Builds connection settings from the server properties and writes the backup into the
	 * schedule's directory. A non-numeric port makes `Integer.valueOf` throw, and the message is
	 * recorded like any other failure.
	 */
	private void doBackup()
	{
		try
		{
			DatabaseSettings dbSettings = new DatabaseSettings();
			dbSettings.setDbName(ServerProperties.getProperty(PropertyConst.DB_NAME));
			dbSettings.setHost(ServerProperties.getProperty(PropertyConst.DB_HOST));
			dbSettings.setPort(Integer.valueOf(ServerProperties.getProperty(PropertyConst.DB_PORT)));
			dbSettings.setUsername(ServerProperties.getProperty(PropertyConst.DB_USERNAME));
			dbSettings.setPassword(ServerProperties.getProperty(PropertyConst.DB_PASSWORD));

			DatabaseBackup.doBackup(dbSettings, schedule.getDirectory());

			self.saveLastRun("Success");
		}
		catch (Exception e)
		{
			FBLogger.error(e.getMessage(), e);
			self.saveLastRun(e.getMessage());
		}
	}

	private void doReport()
	{
		String directory = schedule.getDirectory();
		// The base name comes from the file name here, while the file mask names the output type
		// such as PDF, RTF, Excel or CSV.
		String filename = schedule.getFileName();
		if (filename.contains("."))
		{
			filename = filename.substring(0, filename.indexOf('.'));
		}
		ReportsFileType fileType = ReportsFileType.getConstant(schedule.getFileMask());
		File file = getFileForExport(directory, filename, fileType.getName());

		String errorMessage = checkFile(file, directory);
		if (!Util.isEmpty(errorMessage))
		{
			self.saveLastRun(errorMessage);
			return;
		}

		ReportFpo report = getLogicReport().getScheduledReport(schedule.getId(), -1);

		Map<String, Object> parameters = new HashMap<>();
		for (Map.Entry<String, ReportParameterFpo> parameter : report.getParameterMap().entrySet())
		{
			// Skips the report context, the pagination flag and panel-type-0 parameters not
			// starting with "dateRange2". The pagination flag is still passed, as a Boolean parsed
			// from its stored text: "true" in any case gives true, anything else false.
			if (parameter.getKey().equalsIgnoreCase("REPORT_CONTEXT") ||
					parameter.getKey().equalsIgnoreCase("IS_IGNORE_PAGINATION") ||
					(parameter.getValue().getPanelType() == 0 && !parameter.getKey().startsWith("dateRange2")))
			{
				if (parameter.getKey().equalsIgnoreCase("IS_IGNORE_PAGINATION"))
					parameters.put(parameter.getKey(), Boolean.valueOf(parameter.getValue().getValue()));

				continue;
			}

			// Every other parameter is turned into a run-time value from the schedule and the
			// report's parameter list.
			Object formattedValue = UtilScheduledReportParam.formatValue(parameter.getValue(), report.getParameters(), getAccountingModule(), schedule);
			parameters.put(parameter.getKey(), formattedValue);
		}

		JasperPrint compiledReport;
		try
		{
			// If the report cannot be filled, the history row reads "Report didn't run." followed
			// by the cause. `ThreadDeath` returns without any history row.
			compiledReport = getLogicReport().getJasperPrint(report, parameters);
		}
		catch (ThreadDeath ignore)
		{
			return;
		}
		catch (Throwable t)
		{
			FBLogger.error(t.getMessage(), t);
			self.saveLastRun("Report didn't run.\n" + t.getMessage());
			return;
		}

		// PDF is streamed straight into the file. The other types are exported into a memory
		// buffer first and then written in one piece.
		try (ByteArrayOutputStream dataStream = new ByteArrayOutputStream(); OutputStream fileStream = new FileOutputStream(file))
		{
			if (fileType == ReportsFileType.PDF)
			{
				JasperExportManager.exportReportToPdfStream(compiledReport, fileStream);
			}
			else
			{
				JRExporter exporter = getExporter(fileType);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, compiledReport);
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, dataStream);
				exporter.exportReport();
				fileStream.write(dataStream.toByteArray());
			}
		}
		catch (JRException | IOException e)
		{
			FBLogger.error(e.getMessage(), e);
			self.saveLastRun(e.getMessage());
			return;
		}

		// The report is emailed only when the schedule names recipients. If sending fails, the
		// file is still kept, and a message separate from the run failure is recorded.
		if (!Util.isEmpty(schedule.getEmailReport()))
		{
			ScheduleEmailer emailer;
			try
			{
				emailer = new ScheduleEmailer(schedule, report.getName(), file, logicSysProperties);
				emailer.sendEmail();
			}
			catch (FBException ex)
			{
				FBLogger.error(ex.getMessage(), ex);
				self.saveLastRun("Report ran successfully but unable to send email.");
				return;
			}
		}

		self.saveLastRun("Success");
	}

	/**
	 * Maps a type to its exporter: RTF and Excel (xlsx) get their own, and every other type falls
	 * back to CSV. PDF never reaches this method.
	 */
	private JRExporter getExporter(ReportsFileType type)
	{
		switch (type)
		{
		case RTF:
			return new JRRtfExporter();
		case EXCEL:
			return new JRXlsxExporter();
		default:
			return new JRCsvExporter();
		}
	}

	/**
	 * Exports the data kind named by the subtype, including inactive parts, all parts and custom
	 * fields, limited to the user's location groups.
	 */
	private void doCsvExport()
	{
		String directory = schedule.getDirectory();
		String fileName = schedule.getFileMask();
		if (fileName.contains("."))
		{
			fileName = fileName.substring(0, fileName.indexOf('.'));
		}
		File file = getFileForExport(directory, fileName, ReportsFileType.CSV.getName());

		String errorMessage = checkFile(file, directory);
		if (!Util.isEmpty(errorMessage))
		{
			self.saveLastRun(errorMessage);
			return;
		}

		args.put(KeyConst.INCLUDE_INACTIVE_PARTS.getString(), Boolean.TRUE);
		args.put(KeyConst.INCLUDE_ALL_PARTS.getString(), Boolean.TRUE);
		args.put(KeyConst.INCLUDE_CUSTOM_FIELDS.getString(), Boolean.TRUE);

		Export export = new Export(getAccountingModule());
		List<StringRowData> exportedData = export.getExportData(schedule.getActionSubType(), args, logicLocationGroup.getUserLocationGroups());

		writeExportedDataToFile(file, exportedData);
	}

	/**
	 * Builds "<directory><sep><name>.<type in lower case>". If that file already exists, a
	 * "yyyy-MM-dd HH-mm" stamp is inserted before the extension, giving for example "<dir>/parts
	 * <stamp>.csv". The stamped name is not checked again, and the stamp changes only once a
	 * minute.
	 */
	private File getFileForExport(String directory, String filename, String fileType)
	{
		StringBuilder pathName = new StringBuilder();
		pathName.append(directory)
				.append(File.separator)
				.append(filename);

		String pathExt = "." + fileType.toLowerCase(Locale.US);
		File file = new File(pathName.toString() + pathExt);
		if (!file.exists())
		{
			return file;
		}

		FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH-mm");
		return new File(pathName + " " + dateFormat.format(new Date()) + pathExt);
	}

	/**
	 * Writes each row's text on its own line, replacing any earlier contents. Success is recorded
	 * once all rows are written; any exception records its message instead.
	 */
	private void writeExportedDataToFile(File file, List<StringRowData> exportedData)
	{
		try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file)))
		{
			for (StringRowData rowData : exportedData)
			{
				bufWriter.write(rowData.toString());
				bufWriter.newLine();
			}

			self.saveLastRun("Success");
		}
		catch (Exception e)
		{
			FBLogger.error(e.getMessage(), e);
			self.saveLastRun(e.getMessage());
		}
	}

	/**
	 * Loads the schedule's Java class and runs it with key/value arguments.
	 */
	private void doJava()
	{
		HashMap<String, String> arguments = new HashMap<>();
		if (!Util.isEmpty(schedule.getParameters()))
		{
			// Parameters use the form "a=1, b=2": entries are split on commas, trimmed and split
			// on '=', giving the map {a=1, b=2}.
			String[] parameters = schedule.getParameters().split(",");

			for (String parameter : parameters)
			{
				String[] param = parameter.trim().split("=");
				arguments.put(param[0], param[1]);
			}
		}
		try
		{
			// The class is loaded and initialised through the plugin class loader. `newInstance`
			// needs a public no-argument constructor.
			Class klass = Class.forName(schedule.getJavaClass(), true, PluginScannerUtil.getPluginClassLoader());
			IFBRunnable runClass = (IFBRunnable) klass.newInstance();

			// Scheduled plugins are run and recorded by `runScheduledPlugin`; any other runnable
			// is run here directly.
			if (runScheduledPlugin(arguments, runClass))
			{
				return;
			}

			runClass.run(arguments);

			self.saveLastRun("Success");
		}
		catch (ClassNotFoundException | NoClassDefFoundError | ClassCastException e)
		{
			FBLogger.error(e.getMessage(), e);
			self.saveLastRun("Class not found : " + e.getMessage());
		}
		catch (ThreadDeath t)
		{
			// nothing
		}
		catch (Throwable t)
		{
			FBLogger.error(t.getMessage(), t);
			self.saveLastRun(t.getMessage());
		}
	}

	/**
	 * Returns false for a plain runnable. For a `ScheduledFishbowlPlugin` it gives the plugin the
	 * schedule module, runs it, records success or the exception message, and returns true either
	 * way, because the outcome is already saved.
	 */
	private boolean runScheduledPlugin(HashMap<String, String> arguments, IFBRunnable runClass)
	{
		if(!(runClass instanceof  ScheduledFishbowlPlugin))
		{
			return false;
		}

		try
		{
			ScheduledFishbowlPlugin scheduledPlugin = (ScheduledFishbowlPlugin)runClass;
			scheduledPlugin.setScheduleModule(getScheduleModule());

			scheduledPlugin.run(arguments);

			self.saveLastRun("Success");
		}
		catch(Exception ex)
		{
			FBLogger.error(ex.getMessage(), ex);
			self.saveLastRun(ex.getMessage());
		}

		return true;
	}

	/**
	 * Exports everything through the accounting module. A response that carries a "FAIL" entry
	 * records its "errorMessage" text.
	 */
	private void doAccountingExport()
	{
		try
		{
			EVEvent response = getAccountingModule().exportAll(null);

			if (response.get("FAIL") != null)
			{
				self.saveLastRun(response.getString("errorMessage"));
			}
			else
			{
				self.saveLastRun("Success");
			}
		}
		catch (ThreadDeath t)
		{
			// nothing
		}
		catch (ExceptionMainFree e1)
		{
			// Prefers the exception's message and falls back to its own error text when the
			// message is null.
			if (e1.getMessage() == null)
			{
				self.saveLastRun(e1.getMsgErr());
			}
			else
			{
				self.saveLastRun(e1.getMessage());
			}
		}
		catch (Throwable t)
		{
			// A null message here is turned into the default failure text by `saveLastRun`.
			self.saveLastRun(t.getMessage());
		}
	}

	/**
	 * Imports only currencies from the accounting system, marked in the import-type map with the
	 * value -1.
	 */
	private void doCurrencyImport()
	{
		Map<AccountingImportTypes, Integer> accountingTypes = new EnumMap<>(AccountingImportTypes.class);
		accountingTypes.put(AccountingImportTypes.Currencies, -1);

		String key = "dummy";
		// Both event locations are built from the same placeholder key.
		EVEvent request = EVEventUtil.createEvent(new EventLocation(key, key, key), new EventLocation(key, key, key), 101, 1);
		request.addMap(KeyConst.IMPORT_TYPE, accountingTypes);

		EVEvent response;

		try
		{
			response = getAccountingModule().importAccountingItems(request);
			// Failure is checked twice: first an exception flag on the response, then an error
			// message left on the accounting module.
			if (response.isMessageException())
			{
				self.saveLastRun(response.getString("errorMessage"));
			}
			else if (!Util.isEmpty(getAccountingModule().getErrorMessage()))
			{
				self.saveLastRun(getAccountingModule().getErrorMessage());
			}
			else
			{
				self.saveLastRun("Success");
			}
		}
		catch (ThreadDeath t)
		{
			// nothing
		}
		catch (ExceptionMainFree e1)
		{
			if (e1.getMessage() == null)
			{
				self.saveLastRun(e1.getMsgErr());
			}
			else
			{
				self.saveLastRun(e1.getMessage());
			}
		}
		catch (Throwable t)
		{
			self.saveLastRun(t.getMessage());
		}
	}

	/**
	 * Imports each file in the schedule directory that matches the file mask. Successful files are
	 * moved to "Archive" and failed ones to "Errors", both stamped with the time.
	 */
	@SuppressWarnings("unchecked")
	private void doCsvImport()
	{
		File dir = new File(schedule.getDirectory());
		if (!dir.exists())
		{
			self.saveLastRun("Directory does not exist.");
			return;
		}

		StringBuilder result = new StringBuilder();

		// If a subdirectory cannot be made, that is noted in the result but the import still goes
		// ahead; the later move into it then fails.
		File errDir = getDirectory("Errors");
		if (!errDir.exists() && !errDir.mkdirs())
		{
			result.append("Unable to make errors directory.\n");
		}

		File archiveDir = getDirectory("Archive");
		if (!archiveDir.exists() && !archiveDir.mkdirs())
		{
			result.append("Unable to make archive directory.\n");
		}

		args.put("Import Pricing Update", true);

		FilenameFilter wildcardFilter = new WildcardFileFilter(schedule.getFileMask());
		// `listFiles` returns null when the path is not a directory or cannot be read.
		File files[] = dir.listFiles(wildcardFilter);
		if (files == null)
		{
			self.saveLastRun("Success - No file to import.");
			return;
		}

		// Stops at the first file that cannot be moved; no history row is written on this path.
		if (!importFiles(errDir, archiveDir, files, result))
		{
			return;
		}

		// With no matching files and no messages, the run records "No file to import". With no
		// messages, it records "File imported". Otherwise it records the collected messages, such
		// as directory problems or errors for each file.
		if (files.length <= 0 && Util.isEmpty(result))
		{
			self.saveLastRun("Success - No file to import.");
		}
		else if (Util.isEmpty(result))
		{
			self.saveLastRun("Success - File imported.");
		}
		else
		{
			self.saveLastRun(result.toString());
		}
	}

	private File getDirectory(String folderName)
	{
		return new File(schedule.getDirectory() + File.separator + folderName + File.separator);
	}

	/**
	 * Reads and imports each file in its own transaction and pushes the cache after each success.
	 * The file is then moved to the archive directory, or to the errors directory when the import
	 * throws `FBException` or `IOException`. Any other exception leaves the loop and reaches
	 * `call`. Returns false as soon as a move fails.
	 */
	private boolean importFiles(File errDir, File archiveDir, File[] files, StringBuilder result)
	{
		for (File file : files)
		{
			try
			{
				Object importData = getImportData(file);
				self.importFile(importData);
				ServerCache.pushServerCache(getEveModule().getBroadcaster());
				if (!archiveFile(archiveDir, result, file, "Failed to archive file: "))
				{
					return false;
				}
			}
			catch (FBException | IOException e)
			{
				// The refused file's rows were rolled back, so its queued cache changes are dropped.
				ServerCache.clearTempCache();
				FBLogger.error(e.getMessage(), e);
				result.append(e.getMessage()).append(" \n");

				if (!archiveFile(errDir, result, file, "Failed to handle errors for file: "))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Imports one file in a transaction of its own, so that a file the import refuses undoes only
	 * its own rows and the rows of the files imported beside it are kept.
	 */
	@FbNewTransactional
	public void importFile(Object importData) throws FBException
	{
		new Import(getScheduleModule()).importData(schedule.getActionSubType(), importData, args, logicLocationGroup.getUserLocationGroups());
	}

	/**
	 * `errDir` is just the destination directory, used for archive and error moves alike.
	 * `renameTo` returns false rather than throwing in many failure cases, such as moves across
	 * file systems, and that case adds a message to `result`.
	 */
	private boolean archiveFile(File errDir, StringBuilder result, File file, String loggerMessage)
	{
		try
		{
			String newFilename = getNewFilename(errDir, file);
			File dest = new File(newFilename);
			if (file.renameTo(dest))
			{
				return true;
			}
			else
			{
				String errorMessage = "File move failed.\nOriginal filename: " + file.getName() + "\nArchive filename: " + dest.getName();
				FBLogger.error(errorMessage);
				result.append(errorMessage).append("\n");
				return false;
			}
		}
		catch (Exception e1)
		{
			FBLogger.error(loggerMessage + file.getName(), e1);
			result.append(e1.getMessage()).append("\n");
			return false;
		}
	}

	/**
	 * Yahoo files are read as one string and Miva files as tab-delimited rows; every other subtype
	 * is read as CSV rows.
	 */
	@SuppressWarnings("unchecked")
	private Object getImportData(File file) throws IOException
	{
		Object data;
		switch (schedule.getActionSubType())
		{
		case "ImportYahooShoppingCart":
		{
			data = Util.readFileToString(file);
		}
		break;
		case "ImportMivaShoppingCart":
		{
			data = CSVUtil.readDelimitedData(file, '\t');
		}
		break;
		default:
		{
			data = CSVUtil.readCSVData(file);
		}
		break;
		}
		return data;
	}

	/**
	 * Puts a "yyyy.MM.dd.HH.mm.ss" stamp before the last extension: "orders.csv" becomes
	 * "<dir>/orders-<stamp>.csv", and "a.b.csv" becomes "a.b-<stamp>.csv".
	 */
	private String getNewFilename(File errDir, File file)
	{
		FastDateFormat fileStamp = FastDateFormat.getInstance("yyyy.MM.dd.HH.mm.ss");

		String name = file.getName();

		int beginExt = name.lastIndexOf('.');
		// files without an extension keep their whole name
		if (beginExt < 0)
		{
			beginExt = name.length();
		}
		String extension = name.substring(beginExt);

		name = name.substring(0, beginExt);

		return errDir.getAbsolutePath() + File.separator + name + "-" + fileStamp.format(new Date()) + extension;
	}

	/**
	 * Runs in its own transaction through `self`, so the history row is kept apart from the
	 * handler's own work.
	 */
	@FbNewTransactional
	public void saveLastRun(String message)
	{
		if(message == null)
		{
			// The default text does not start with "Success", so a null message still sends the
			// failure email when an address is set.
			message = "Failed to run scheduled task.";
		}

		// Only send if the message does not start with "Success"
		if (!message.startsWith("Success") && !Util.isEmpty(schedule.getEmail()))
		{
			ScheduleEmailer emailer = new ScheduleEmailer(schedule, message, logicSysProperties);
			try
			{
				emailer.sendEmail();
			}
			catch (FBException e)
			{
				// A failed email is only logged; the history row below is still written.
				FBLogger.error(e.getMessage(), e);
		}
		}

		// Each call adds one history row with the schedule id, the current time and the message.
		FbScheduleHistoryFpo history = new FbScheduleHistoryFpo(schedule.getId(), new Date(), message);
		getLogicSchedule().saveScheduleHistory(history);
	}

	/**
	 * Returns null when the file can be used, or else a message explaining why it cannot. A file
	 * that already exists passes at once, without the write check.
	 */
	private String checkFile(File file, String directory)
	{
		if (file.exists())
		{
			return null;
		}

		// A directory without the platform separator, such as a bare "exports", is refused before
		// anything is created.
		if (!directory.contains(File.separator))
		{
			return "Invalid directory path.";
		}

		if (!directory.endsWith(File.separator))
		{
			directory = directory + File.separator;
		}

		try
		{
			File dir = new File(directory);
			if (!dir.exists() && !dir.mkdirs())
			{
				return "Could not create directory path.";
			}

			if (!file.createNewFile())
			{
				return "Could not create file.";
			}
		}
		catch (IOException ex)
		{
			return ex.getMessage();
		}

		if (!file.canWrite())
		{
			return "Could not write to file.";
		}

		return null;
	}
}
