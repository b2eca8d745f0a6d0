/*
 * Evaluates spreadsheet-style expressions as a visitor: it resolves cell references, runs built-in
 * functions and applies user-defined functions while expressions simplify. visitFunction matches
 * each call's lowercased name against currency codes, HTTP fetches, sound, sensor readings, range
 * aggregates, unit definitions, severity styles and clock values, and sets the call's body. It
 * then applies any stored user definition that matches the name and arity. Currency rates live in
 * the static currencyData and are registered as units: setExecutor loads or re-registers them, and
 * updateCurrencyRates refreshes them from a daily XML feed. Inside visitFunction, new network
 * fetches, sound playback and refresh scheduling happen only when liveMode is set. The updated
 * flag tells callers that an evaluation changed a stored definition or unit.
 */
package de.belnorio.android.calspred.currency;

import android.content.res.Resources;
import android.hardware.Sensor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;

import app.math.core.Quantity2;
import app.math.core.Unit;
import app.math.core.UnitRegistry;
import app.math.expr.AssignExpression;
import app.math.expr.BinaryExpression;
import app.math.expr.ConditionalBranch;
import app.math.expr.CustomFunction;
import app.math.expr.Division;
import app.math.expr.Equation;
import app.math.expr.Expression;
import app.math.expr.ExprVisitor;
import app.math.expr.NamedVariable;
import app.math.expr.NumericConstant;
import app.math.expr.Sequence;

import de.belnorio.android.calspred.CellMaps;
import de.belnorio.android.calspred.CellKey;
import de.belnorio.android.calspred.MessageTask;
import de.belnorio.android.calspred.PersistedState;
import de.belnorio.android.calspred.ProgressDialogRunner;
import de.belnorio.android.calspred.combiner.CountingCombiner;
import de.belnorio.android.calspred.combiner.MaxCombiner;
import de.belnorio.android.calspred.combiner.MinCombiner;
import de.belnorio.android.calspred.combiner.SimpleCombiner;
import de.belnorio.android.calspred.combiner.Combiner;
import de.belnorio.android.calspredlight.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CurrencyFunctions implements ExprVisitor {

	/**
	 * Codes are matched as function names, by upper-casing the call name in visitFunction, and
	 * looked up as rates in a downloaded or bundled rate document. The set's size is also the
	 * progress maximum while rates load.
	 */
	public static final HashSet currencyCodes = new HashSet(Arrays.asList("USD",
			"JPY", "BGN", "CZK", "DKK", "GBP", "HUF", "LTL", "LVL", "PLN",
			"RON", "SEK", "CHF", "NOK", "HRK", "RUB", "TRY", "AUD", "BRL",
			"CAD", "CNY", "HKD", "IDR", "ILS", "INR", "KRW", "MXN", "MYR",
			"NZD", "PHP", "SGD", "THB", "ZAR"));
	/**
	 * Each name carries its "()" suffix, and the TreeSet keeps them in alphabetical order for
	 * getFunctionNames.
	 */
	private static final TreeSet functionNames;
	
	/**
	 * Shared by all instances: entries maps a currency code to its euro Quantity2, and endTime
	 * receives the wall-clock milliseconds of the last completed online update.
	 */
	public static PersistedState currencyData = new PersistedState();
	
	static {
		functionNames = new TreeSet();
		functionNames.addAll(Arrays.asList("refresh()",
		// sound
				"sound()",
				// sensors
				"proximity()", "pressure()", "temperature()",
				"ambient_temperature()", "light()", "gyroscope()",
				"gyroscopex()", "gyroscopey()", "gyroscopez()", "magnetic()",
				"magneticx()", "magneticy()", "magneticz()", "accelerometer()",
				"accelerometerx()", "accelerometery()", "accelerometerz()",
				"gravity()", "gravityx()", "gravityy()", "gravityz()",
				"linear_accelerometer()", "linear_accelerometerx()",
				"linear_accelerometery()", "linear_accelerometerz()",
				// range aggregates
				"sum()", "avg()", "max()", "min()",
				// definitions
				"def()",
				// error categories
				"critical()", "major()", "minor()", "warning()", "normal()",
				// current time
				"seconds()", "millis()"));
	}
	
	/**
	 * Incremented on entry to visitVariable and decremented on exit; expansion of a cell stops
	 * once it reaches 20.
	 */
	int nestingDepth;
	/**
	 * Set when an evaluation stores a new or changed function definition or unit, and read through
	 * hasUpdated. storeFormula overwrites it, so right after a store it reflects only that store.
	 */
	private boolean updated;
	NumberFormat numberFormat;

	final View view;
	/**
	 * When false, refresh() yields the neutral value instead of scheduling, sound() plays nothing,
	 * and fetchQuote only serves lines that are already cached.
	 */
	boolean liveMode;
	private boolean sensorAccessed;

	/**
	 * One track per instance; playSoundSequence stops and releases the previous track before it
	 * creates the next one.
	 */
	private AudioTrack audioTrack;

	/**
	 * Raw cell text keyed by zero-based column and row, as derived from a reference: "B3" is
	 * column 1, row 2.
	 */
	final HashMap<CellKey, String> cells;
	/**
	 * Holds the function definitions, the fetched-line cache, the sensor readings and the memoised
	 * cell results used throughout this class.
	 */
	final CellMaps cellMaps;

	/**
	 * Every dialog update, message and scheduled task is posted through this handler.
	 */
	final Handler uiHandler;
	/**
	 * Each view's R.id.update tag may hold a refresh task; scheduleCellUpdates walks all of them,
	 * and the style functions receive them as well.
	 */
	final View[] views;

	ExecutorService executor;

	public CurrencyFunctions(View view, HashMap<CellKey, String> cells, CellMaps cellMaps,
			Handler uiHandler, View... views) {

		this.view = view;
		this.cells = cells;
		this.cellMaps = cellMaps;
		this.uiHandler = uiHandler;
		this.views = views;
	}

	/**
	 * Reuses or creates one CellUpdateTask per view and returns the stop value as a constant, or
	 * the neutral value when no stop applies. The delay is next minus the time elapsed since the
	 * task's start. With next at 1000 ms and a task started 400 ms ago the delay is 600 ms; a task
	 * started 1500 ms ago gives -500, which falls back to the full 1000 ms.
	 */
	private NumericConstant scheduleCellUpdates(long next, long stop) {
		NumericConstant remaining = Expression.neutral;
		for (View view: views) {
			CellUpdateTask runnable = (CellUpdateTask) view
					.getTag(R.id.update);
			// A task that belongs to another instance counts as absent, so this instance posts its
			// own task.
			if (runnable != null && runnable.getOwner() != this) {
				runnable = null;
			}
			// now is read once per view, so each task is stamped with its own reading.
			final long now = System.currentTimeMillis();
			long delay = runnable == null ? next : next
					- (now - runnable.getStartTime());
			if (delay < 0) {
				delay = next;
			}
			// Outside live mode, or once the task has run (interval -1), the existing task is
			// reposted with its clock restarted.
			if (runnable != null && (!liveMode || runnable.getInterval() == -1)) {
				runnable.setStartTime(now);
				uiHandler.postDelayed(runnable, delay);
				if (runnable.getRemaining() >= 0) {
					remaining = new NumericConstant(new Quantity2(runnable.getRemaining()));
				}
			} else {
				// In live mode a task that already runs at the same interval only receives the new
				// stop value. A different interval, or no task at all, creates and posts a new
				// task owned by this instance.
				if (runnable != null && runnable.getInterval() == next) {
					runnable.setRemaining(stop);
				} else {
					runnable = new CellUpdateTask(this, stop, next, view);
					uiHandler.postDelayed(runnable, delay);
					runnable.setStartTime(now);
				}
				// A negative stop, such as refresh's default of -1, leaves the returned value
				// neutral.
				if (stop >= 0) {
					remaining = new NumericConstant(new Quantity2(stop));
				}
			}
		}
		return remaining;
	}

	/**
	 * Recursively reduces an argument tree with the given combiner. A Sequence reduces both sides
	 * and combines them. A ConditionalBranch whose two sides are cell references expands to every
	 * non-empty cell of the rectangle; each cell is parsed, simplified and folded in, walking rows
	 * within each column. Any other expression comes back unchanged, so a single value passes
	 * through. The result is null when the range holds no non-empty cell.
	 */
	private static Expression reduceExpression(ExprVisitor visitor, Expression expression, 
			HashMap cells, Combiner combiner) {
		if (expression instanceof Sequence) {
			BinaryExpression seq = (Sequence) expression;
			Expression left = reduceExpression(visitor, seq.getLeft(), cells,
					combiner);
			Expression right = reduceExpression(visitor, seq.getRight(), cells,
					combiner);
			return combiner.combine(visitor, left, right);
		}
		if (expression instanceof ConditionalBranch) {
			ConditionalBranch cond = (ConditionalBranch) expression;
			Expression left = reduceExpression(visitor, cond.getLeft(), cells,
					combiner);
			Expression right = reduceExpression(visitor, cond.getRight(), cells,
					combiner);
			// a cell range such as A1:B3 is expanded to its non-empty cells
			if (left instanceof NamedVariable && right instanceof NamedVariable) {
				NamedVariable leftVar = (NamedVariable) left;
				NamedVariable rightVar = (NamedVariable) right;
				String leftString = leftVar.getName();
				String rightString = rightVar.getName();
				Matcher leftMatcher = Expression.compoundPattern.matcher(leftString);
				Matcher rightMatcher = Expression.compoundPattern.matcher(rightString);
				if (leftMatcher.matches() && rightMatcher.matches()) {
					// Only the first character of the column and row groups is read: "A1" gives
					// column 0, row 0, and "B3" gives column 1, row 2.
					String firstColumn = leftMatcher.group(2);
					int firstRow = leftMatcher.group(3).charAt(0) - '1';
					int firstCol = firstColumn.charAt(0) - 'A';
					String secondColumn = rightMatcher.group(2);
					int secondRow = rightMatcher.group(3).charAt(0) - '1';
					int secondCol = secondColumn.charAt(0) - 'A';
					// After these swaps firstCol holds the larger column, secondCol the smaller
					// and firstRow the smaller row. For A1:B3 the loops visit columns 0..1 and
					// rows 0..2, which is six cells.
					if (firstCol < secondCol) {
						int tempCol = firstCol;
						firstCol = secondCol;
						secondCol = tempCol;
					}
					if (firstRow >= secondRow) {
						int tempRow = secondRow;
						secondRow = firstRow;
						firstRow = tempRow;
					}
					Expression combined = null;
					for (int c = secondCol; c <= firstCol; c++) {
						for (int r = firstRow; r <= secondRow; r++) {
							CellKey key = new CellKey(c, r);
							String cellValue = (String) cells.get(key);
							// Missing or empty cells never reach the combiner. The first non-empty
							// cell seeds the result without a combine call.
							if (cellValue != null && cellValue.length() != 0) {
								Expression cell = Expression.parse(visitor, cellValue);
								cell = cell.simplify(visitor);
								if (combined == null) {
									combined = cell;
								} else {
									combined = combiner.combine(visitor, combined, cell);
								}
							}
						}
					}
					// A null result means the range was entirely empty; sum, max and min set that
					// null directly as the body.
					return combined == null ? null : combined.simplify(visitor);
				}
			}
			return new ConditionalBranch(left, right);
		}
		return expression;
	}

	/**
	 * Reads the latest stored reading for a sensor type and axis index from the shared sensor map.
	 * It returns null when no reading has been stored and raises sensorAccessed on the first call.
	 */
	private Float getSensorValue(final int type, final int component) {
		if (!sensorAccessed) {
			sensorAccessed = true;
		}
		CellKey key = new CellKey(type, component);
		return cellMaps.sensorValues.get(key);
	}

	/**
	 * Evaluates the path to a single node. An attribute yields its value, any other node yields
	 * its text content, and no match yields null. Each call builds a new XPath object.
	 */
	private static String evaluateXPath(String expression, Document doc)
			throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		Object node = xPath.evaluate(expression, doc, XPathConstants.NODE);
		if (node instanceof Attr) {
			return ((Attr) node).getValue();
		} else if (node instanceof org.w3c.dom.Node) {
			return ((org.w3c.dom.Node) node).getTextContent();
		}
		return null;
	}

	/**
	 * Downloads the XML at the URL with 30-second connect and read timeouts and parses it.
	 * Network, configuration and parse errors propagate to the caller.
	 */
	private static Document fetchDocument(URL url) throws IOException,
			ParserConfigurationException, SAXException {
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.setReadTimeout(30000);
		urlConnection.setConnectTimeout(30000);
		urlConnection.setRequestMethod("GET");
		urlConnection.connect();
		InputStream inputStream = urlConnection.getInputStream();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = factory.newDocumentBuilder();
		// external entities of the downloaded document are never resolved
		db.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return db.parse(inputStream);
	}

	/**
	 * Builds one period of a waveform from the sample expressions and streams it for the requested
	 * duration, showing progress in a cancellable dialog. Each element is simplified against this
	 * visitor, must yield a NumericConstant, and is clamped to -1..1 and scaled to 16 bits. A
	 * volume of -1 leaves the track volume untouched.
	 */
	private void playSoundSequence(float volume, int duration, int freq,
			LinkedList elements) {
		final int count = elements.size(); // at least 1
		// sampleRate is two samples per period of freq. Below 8000 it is raised to the next
		// multiple of itself above 8000: freq 300 gives 600, and (8000/600 + 1) * 600 = 8400.
		final int sampleRate = freq * 2;
		final int sampleRateStereo = sampleRate < 8000 ? ((8000 / sampleRate + 1) * sampleRate)
				: sampleRate > 48000 ? ((8000 / sampleRate - 1) * sampleRate)
						: sampleRate;
		int minBufSize = AudioTrack.getMinBufferSize(sampleRateStereo,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Samples per element per period: at 8400 Hz, with freq 300 and the default two elements,
		// step = 8400 / 300 / 2 = 14 and len = 2 * 14 * 2 = 56.
		final int step = sampleRateStereo / freq / count;
		final int len = count * step * 2;
		// The buffer holds len shorts, or the smallest multiple of len above the minimum buffer
		// size when that minimum is larger.
		short[] shorts = new short[minBufSize > len ? len
				* (minBufSize / len + 1) : len];
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRateStereo, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, shorts.length,
				AudioTrack.MODE_STREAM);
		// Total shorts for the duration: 1000 ms at 8400 Hz gives 1000 * 8400 / 1000 * 2 = 16800.
		// This value is also the dialog's maximum.
		final int max = duration * sampleRateStereo / 1000 * 2;
		ProgressDialogRunner progressDialogRunner = new ProgressDialogRunner(
				view, "", max);
		progressDialogRunner.setOnCancelListener(new AudioCancelListener(
				audioTrack));
		try {
			int i = 0;
			for (Iterator it = elements.iterator(); it.hasNext();) {
				Expression elem = (Expression) it.next();
				NumericConstant res = (NumericConstant) elem
						.simplify(this);
				double amplitude;
				amplitude = res.getNumber().doubleValue();
				// Values outside -1..1 are clamped, so 2.5 plays at full scale 32767, and 0.5
				// becomes 16383 after the cast truncates.
				if (amplitude > 1.0) {
					amplitude = 1.0;
				} else if (amplitude < -1.0) {
					amplitude = -1.0;
				}
				final short val = (short) (amplitude * Short.MAX_VALUE);
				for (int j = 0; j < step; j++) {
					final int idx = j * 2 + i;
					shorts[idx] = val;
					shorts[idx + 1] = val;
				}
				i += step;
			}
			// The filled prefix of i shorts is repeated across the buffer, up to at most max
			// shorts.
			int sourceLength = shorts.length > max ? max : shorts.length;
			for (int j = i; j < sourceLength; j += i) {
				System.arraycopy(shorts, 0, shorts, j, i);
			}
			if (volume != -1) {
				audioTrack.setStereoVolume(volume, volume);
			}
			audioTrack.play();
			i = max;
			// stream the buffer until the duration is covered
			while (i > 0) {
				// Each pass writes the buffer, or max shorts if that is fewer, and subtracts the
				// buffer length from the remaining count. A cancelled dialog ends the loop early.
				audioTrack.write(shorts, 0, Math.min(max, shorts.length));
				i -= shorts.length;
				if (progressDialogRunner.isAborted()) {
					break;
				}
				progressDialogRunner.setProgress(max - i);
				uiHandler.post(progressDialogRunner);
			}
		} finally {
			// Progress is set to the maximum on every exit, including exceptions, so the dialog
			// always reaches its end state.
			progressDialogRunner.setProgress(max);
			uiHandler.post(progressDialogRunner);
		}
	}

	private void waitMillis(long duration) {

	}

	/**
	 * Refreshes every rate from the online daily feed on the calling thread, and that thread is
	 * handed to the dialog's cancel listener. When cancelled it returns early and records no time.
	 * On success it stores endTime and binds a NamedVariable named currencyupdate to that time in
	 * milliseconds.
	 */
	public static void updateCurrencyRates(final View view, final Handler uiHandler)
			throws IOException, ParserConfigurationException,
			XPathExpressionException, SAXException {
		final ProgressDialogRunner progressDialogRunner = new ProgressDialogRunner(
				view,
				view.getContext().getString(R.string.loadingcurrencies),
				currencyCodes.size());
		progressDialogRunner.setOnCancelListener(new CancelStampListener(
				Thread.currentThread()));
		try {
			uiHandler.post(progressDialogRunner);
			URL url = new URL(
					"https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml");
			Document doc = fetchDocument(url);
			boolean canceled = registerEcbRates(doc, view, uiHandler, progressDialogRunner);
			if (canceled) {
				return;
			}
			NamedVariable stampVar = new NamedVariable("currencyupdate");
			// endTime is recorded only after every code was processed without cancellation.
			currencyData.endTime = System.currentTimeMillis();
			Expression cachedStamp = Expression.parse(currencyData.endTime
					+ "ms");
			stampVar.setBound(cachedStamp);
		} finally {
			// The finally block drives progress to currencyCodes.size() whether the update
			// succeeded, was cancelled or threw.
			progressDialogRunner.setProgress(currencyCodes.size());
			uiHandler.post(progressDialogRunner);
		}
	}

	/**
	 * Appends argument strings depth-first. A null adds nothing. A variable adds its text with one
	 * pair of surrounding double quotes removed, so a quoted "abc" becomes abc. A sequence
	 * recurses into each operand in order, and anything else adds its toString.
	 */
	private void flattenArguments(Expression expression, LinkedList arguments) {
		if (expression == null) {
			return;
		} else if (expression instanceof NamedVariable) {
			NamedVariable variable = (NamedVariable) expression;
			String strArg = variable.toString();
			if (strArg.startsWith("\"") && strArg.endsWith("\"")) {
				strArg = strArg.substring(1, strArg.length() - 1);
			} else {
				strArg = variable.toString();
			}
			arguments.add(strArg);
		} else if (expression instanceof Sequence) {
			Sequence sequence = (Sequence) expression;
			for (Iterator it = sequence.getOperands().iterator(); it.hasNext();)
					flattenArguments((Expression) it.next(), arguments);
		} else {
			arguments.add(expression.toString());
		}
	}

	/**
	 * Sets the call's body to the cached euro quantity for the code. Exceptions are logged instead
	 * of thrown.
	 */
	private void pushCachedRate(CustomFunction custom, String name) {
		try {
			Quantity2 quantity = (Quantity2) currencyData.entries.get(name);
			Expression body = new NumericConstant(quantity);
			custom.setBody(body);
		} catch (Exception e) {
			android.util.Log.e("SunCALC", "Caught Exception", e);
		}
	}

	/**
	 * Stores the assignment under its arity key. updated becomes true only when no entry existed
	 * or the previous entry differs by equals.
	 */
	private void storeFormula(String name, BinaryExpression assignment) {
		BinaryExpression old = cellMaps.functionDefinitions.put(name,
				assignment);
		updated = old == null || !old.equals(assignment);
	}

	/**
	 * fetchedLines caches the raw first line per URL for 60 s. A hit is used even outside live
	 * mode, while a fresh fetch happens only in live mode. With one argument it is a format string
	 * taking the line, so "%s*2" turns "12.5" into "12.5*2". With two arguments they are a regex
	 * and its replacement: "[^0-9.]" with "" turns "12.5 USD" into "12.5". Any other argument
	 * count leaves the line as is.
	 */
	private void fetchQuote(String url,
			String[] args, CustomFunction custom) throws IOException {
		// Each cache entry uses CellKey as a pair: the row holds the fetch time in milliseconds
		// and the column holds the raw line.
		final CellKey cached = cellMaps.fetchedLines.get(url);
		if (cached != null
				&& ((Long) cached.getRow()) + DateUtils.MINUTE_IN_MILLIS > System
						.currentTimeMillis()) {
			String value = (String) cached.getColumn();
			if (args.length == 1) {
				// A new Formatter is created for each read; a format string with no placeholder
				// simply ignores the line.
				value = new Formatter().format(args[0], value).toString();
			} else if (args.length == 2) {
				value = value.replaceAll(args[0], args[1]);
			}
			Expression body = Expression.parse(this, value);
			custom.setBody(body);
		} else if (liveMode) {
			// The dialog counts four steps: shown, connection opened, line read and parsed, and
			// done. An abort detected at any check returns with the body unchanged.
			ProgressDialogRunner progressDialogRunner = new ProgressDialogRunner(
					view, url, 4);
			progressDialogRunner.setOnCancelListener(new ThreadCancelListener(
					Thread.currentThread()));
			if (progressDialogRunner.isAborted()) {
				return;
			}
			progressDialogRunner.setProgress(1);
			uiHandler.post(progressDialogRunner);
			URL u = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			if (progressDialogRunner.isAborted()) {
				return;
			}
			progressDialogRunner.setProgress(2);
			uiHandler.post(progressDialogRunner);
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestMethod("GET");
			// A non-OK status skips reading and caching and leaves the body as it was, although
			// the dialog still advances to its last step.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				DataInputStream dataInputStream = new DataInputStream(
						inputStream);
				// Only the first line of the response is used.
				String line = dataInputStream.readLine();
				String value = line;
				if (args.length == 1) {
					value = new Formatter().format(args[0], line)
							.toString();
				} else if (args.length == 2) {
					value = line.replaceAll(args[0], args[1]);
				}
				// the raw line is cached, the arguments are applied on each read
				cellMaps.fetchedLines.put(url, new CellKey(System.currentTimeMillis(), line));
				if (progressDialogRunner.isAborted()) {
					return;
				}
				progressDialogRunner.setProgress(3);
				uiHandler.post(progressDialogRunner);
				final Expression body = Expression.parse(this, value);
				custom.setBody(body);
			}
			if (progressDialogRunner.isAborted()) {
				return;
			}
			progressDialogRunner.setProgress(4);
			uiHandler.post(progressDialogRunner);
		}
	}

	/**
	 * Looks up each code's rate in the document, inverts it into euros per unit, registers it as a
	 * unit and caches it; codes with no rate are skipped. A rate of 1.25 gives 1/1.25 = 0.8 and
	 * the quantity "0.8€". Returns true only when the runner reports an abort, so with a null
	 * runner it always returns false.
	 */
	private static boolean registerEcbRates(final Document doc, final View view,
			final Handler uiHandler, final ProgressDialogRunner progressDialogRunner) throws XPathExpressionException {
		String val;
		int count = 0;
		for (Iterator it = currencyCodes.iterator(); it.hasNext();) {
			String currencyCode = (String) it.next();
			// The path selects the rate attribute of the innermost Cube carrying this currency,
			// under an Envelope root matched by local name whatever its namespace prefix.
			val = evaluateXPath(
					"//*[local-name()='Envelope']/Cube/Cube/Cube[@currency='"
							+ currencyCode + "']/@rate", doc);
			if (val != null) {
				Quantity2 quantity = Quantity2.parse(1.0
						/ Double.parseDouble(val) + "\u20ac");
				UnitRegistry.addBinaryUnit(new CachedRateSource(
						currencyCode, quantity, view, uiHandler));
				currencyData.entries.put(currencyCode, quantity);
				count++;
				if (progressDialogRunner != null) {
					if (progressDialogRunner.isAborted()) {
						return true;
					}
					progressDialogRunner.setProgress(count);
					uiHandler.post(progressDialogRunner);
				}
			}
		}
		return false;
	}

	/**
	 * The array keeps the order in which flattenArguments appended the strings.
	 */
	private String[] toStringArray(Expression argument) {
		LinkedList arguments = new LinkedList();
		flattenArguments(argument, arguments);
		return (String[]) arguments.toArray(new String[arguments.size()]);
	}

	public static TreeSet getFunctionNames() {
		return functionNames;
	}

	/**
	 * Parses the bundled rate document from raw resources and registers its rates through
	 * registerEcbRates, without a progress dialog.
	 */
	private void loadBundledRates() throws IOException,
			ParserConfigurationException, XPathExpressionException, SAXException {
		final Resources resources = view.getContext().getResources();
		final InputStream inputStream = resources.openRawResource(R.raw.currencies);
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		final Document doc = db.parse(inputStream);
		boolean canceled = registerEcbRates(doc, view, uiHandler, null);
		if (!canceled) {
			return;
		}
		for (Iterator it = currencyCodes.iterator(); it.hasNext();) {
			String currencyCode = (String) it.next();
			if ("EUR".equals(currencyCode)) {
				Quantity2 quantity = Quantity2.parse("1\u20ac");
				UnitRegistry.addBinaryUnit(new Unit(
						currencyCode, quantity));
				currencyData.entries.put(currencyCode, quantity);
			} else {
				UnitRegistry.addBinaryUnit(new CachedRateSource(
						currencyCode, Quantity2.NEUTRAL, this.view, uiHandler));
				currencyData.entries.put(currencyCode, Quantity2.NEUTRAL);
			}
		}
	}

	/**
	 * The assignment is recorded as a side effect and returned unchanged.
	 */
	@Override
	public Expression visitAssign(AssignExpression assign) {
		evaluateAssignment(assign);
		return assign;
	}

	/**
	 * Handles both variable assignments and function definitions; the right side is simplified
	 * first in every case. A quoted name with a numeric right side defines a unit and sets updated
	 * when no unit with that key exists or its measure differs, while an unquoted name is bound to
	 * the simplified value. A function on the left is stored under its name plus arity: f(x,y)
	 * becomes "f2", f(x) becomes "f1", and f() with a neutral operand becomes just "f".
	 */
	public Expression evaluateAssignment(BinaryExpression assignment) {
		Expression left = assignment.getLeft();
		Expression right = assignment.getRight().simplify(this);
		// Only a name with a numeric right side is bound; other shapes fall through to the
		// function check.
		if (left instanceof NamedVariable && right instanceof NumericConstant) {
			NamedVariable variable = (NamedVariable) left;
			NumericConstant rightConstant = (NumericConstant) right;
			String strArg = variable.toString();
			if (strArg.startsWith("\"") && strArg.endsWith("\"")) {
				String actual = strArg.substring(1, strArg.length() - 1);
				Unit unit = new Unit(actual, rightConstant.getNumber());
				Unit existing = (Unit) UnitRegistry.getBinaryUnits().get(unit.getKey());
				if (existing == null || !existing.getMeasure().equals(unit.getMeasure())) {
					updated = true;
					UnitRegistry.addOtherUnit(unit);
				}
				Quantity2 newQuantity = new Quantity2(rightConstant.getNumber());
				newQuantity.setSingleFactor(unit, 1.0);
			} else {
				variable.setBound(right);
			}
		}
		if (left instanceof CustomFunction) {
			CustomFunction custom = (CustomFunction) left;
			Expression argument = custom.getOperand();
			String keyName = custom.getName();
			if (argument instanceof Sequence) {
				Sequence sequence = (Sequence) argument;
				LinkedList operands = sequence.getOperands();
				boolean complete = true;
				for (Iterator it = operands.iterator(); it.hasNext();) {
					Expression operand = (Expression) it.next();
					if (!(operand instanceof NamedVariable)) {
						complete = false;
						break;
					}
				}
				// A parameter list that mixes variables with other expressions is returned without
				// being stored. The same holds for any single operand that is neither a variable
				// nor neutral.
				if (complete) {
					keyName += operands.size();
				} else {
					return assignment;
				}
			} else if (argument instanceof NamedVariable) {
				keyName += "1";
			} else if (argument != Expression.neutral) {
				return assignment;
			}
			storeFormula(keyName, assignment);
		}
		return assignment;
	}

	/**
	 * Equations are handled exactly like assignments.
	 */
	@Override
	public Expression visitEquation(Equation equ) {
		evaluateAssignment(equ);
		return equ;
	}

	/**
	 * Matches the lowercased name against the built-ins and sets the call's body; unknown names
	 * fall through untouched. Afterwards, in every case, the operand is simplified and a stored
	 * user definition that matches the name and arity is applied, replacing the body when one
	 * exists. The call itself is always returned.
	 */
	@Override
	public Expression visitFunction(CustomFunction custom) {
		String name = custom.getName().toLowerCase();
		if ("refresh".equals(name)) {
			// The default interval is 1000 ms. A single number argument is in seconds, so
			// refresh(5) gives 5000 ms. A sequence reads the interval first and a stop value
			// second.
			long next = 1000;
			if (liveMode) {
				long stop = -1;
				Expression argument = custom.getOperand();
				if (argument instanceof NumericConstant
						&& argument != Expression.neutral) {
					NumericConstant number = (NumericConstant) argument;
					next = (long) (1000 * number.getNumber().doubleValue());
				} else if (argument instanceof Sequence) {
					Sequence sequence = (Sequence) argument;
					LinkedList operands = sequence.getOperands();
					// Missing or non-numeric operands end parsing without an error and keep the
					// values read so far.
					try {
						Expression operand = ((Expression) operands.get(0)).simplify();
						if (operand instanceof NumericConstant && operand != Expression.neutral) {
							NumericConstant number = (NumericConstant) operand;
							next = (long) (1000 * number.getNumber().doubleValue());
						}
						operand = ((Expression) operands.get(1)).simplify();
						if (operand instanceof NumericConstant && operand != Expression.neutral) {
							NumericConstant number = (NumericConstant) operand;
							stop = number.getNumber().intValue();
						}
					} catch (Exception e) {
					}
				}
				Expression body = scheduleCellUpdates(next, stop);
				custom.setBody(body);
			} else {
				// Outside live mode the body is neutral and nothing is scheduled.
				Expression body = Expression.neutral;
				custom.setBody(body);
			}
		} else if (currencyCodes.contains(name.toUpperCase())) {
			// Currency calls are matched case-insensitively: usd() reads the cached USD quantity.
			pushCachedRate(custom, name.toUpperCase());
		} else if ("eval".equals(name)) {
			// The flattened arguments are joined without a separator and parsed as one expression.
			Expression argument = custom.getOperand();
			String[] strings = toStringArray(argument);
			StringBuilder strArg = new StringBuilder();
			for (int i = 0, len = strings.length; i < len; i++) {
				strArg.append(strings[i]);
			}
			Expression body = Expression.parse(this, strArg.toString());
			custom.setBody(body);
		} else if ("financeyahoo".equals(name)) {
			Expression argument = custom.getOperand();
			final LinkedList arguments = new LinkedList();
			flattenArguments(argument, arguments);
			// The first two flattened arguments fill the symbol and field parameters of the quote
			// URL. The rest go to fetchQuote as format or regex arguments, and any exception is
			// logged.
			String url = "http://finance.yahoo.com/d/quotes.txt?s="
					+ arguments.pollFirst() + "&f=" + arguments.pollFirst();
			String[] args = (String[]) arguments
					.toArray(new String[arguments.size()]);
			try {
				fetchQuote(url, args, custom);
			} catch (Exception e) {
				android.util.Log.e("SunCalc", "Exception", e);
			}
		} else if ("httpget".equals(name)) {
			Expression argument = custom.getOperand();
			try {
				final LinkedList arguments = new LinkedList();
				flattenArguments(argument, arguments);
				if (!arguments.isEmpty()) {
					// The first flattened argument is the URL; the remaining ones go to fetchQuote
					// as format or regex arguments.
					String url = (String) arguments.pollFirst();
					String[] args = (String[]) arguments
							.toArray(new String[arguments.size()]);
					if (url != null) {
						fetchQuote(url, args, custom);
					}
				}
			} catch (Exception e) {
				android.util.Log.e("SunCalc", "Exception", e);
			}
		} else if ("sound".equals(name)) {
			final LinkedList elements = new LinkedList();
			// The default waveform is the two samples -1 and 1, one square period per cycle.
			elements.add(Expression.parse("-1"));
			elements.add(Expression.parse("1"));
			// Plays only in live mode, where the body then becomes neutral. A single number is the
			// frequency in Hz. A sequence reads frequency, duration in seconds and volume, and
			// with more than three operands the remaining ones replace the waveform. For example,
			// sound(440, 2, 0.5) plays 440 Hz for 2000 ms at volume 0.5.
			if (liveMode) {
				float volume = -1f;
				int freq = 300;
				int duration = 1000;
				Expression argument = custom.getOperand();
				if (argument instanceof NumericConstant
						&& argument != Expression.neutral) {
					NumericConstant number = (NumericConstant) argument;
					playSoundSequence(volume, duration,
							(int) number.getNumber().doubleValue(), elements);
				} else {
					if (argument instanceof Sequence) {
						Sequence sequence = (Sequence) argument;
						LinkedList operands = sequence.getOperands();
						try {
							Expression operand = ((Expression) operands.get(0)).simplify();
							if (operand instanceof NumericConstant && operand != Expression.neutral) {
								NumericConstant number = (NumericConstant) operand;
								freq = (int) number.getNumber().doubleValue();
							}
							operand = ((Expression) operands.get(1)).simplify();
							if (operand instanceof NumericConstant && operand != Expression.neutral) {
								NumericConstant number = (NumericConstant) operand;
								duration = (int) (1000 * number.getNumber().doubleValue());
							}
							operand = ((Expression) operands.get(2)).simplify();
							if (operand instanceof NumericConstant && operand != Expression.neutral) {
								NumericConstant number = (NumericConstant) operand;
								volume = number.getNumber().floatValue();
							}
							if (operands.size() > 3) {
								ListIterator it = operands.listIterator(3);
								elements.clear();
								while (it.hasNext()) {
									elements.add(it.next());
								}
							}
						} catch (Exception e) {
						}
					}
					playSoundSequence(volume, duration, freq, elements);
				}
				Expression body = Expression.neutral;
				custom.setBody(body);
			}
		} else if ("proximity".equals(name)) {
			// Each sensor function wraps the stored reading in a quantity with that sensor's unit.
			// When no reading is stored, the body is left unchanged.
			final Float value = getSensorValue(Sensor.TYPE_PROXIMITY, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "cm");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("pressure".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_PRESSURE, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "mbar");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("temperature".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_TEMPERATURE, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "\u00B0C");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("ambient_temperature".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_AMBIENT_TEMPERATURE, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "\u00B0C");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("light".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_LIGHT, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "lux");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gyroscope".equals(name)) {
			Float valueX = getSensorValue(Sensor.TYPE_GYROSCOPE, 0);
			Float valueY = getSensorValue(Sensor.TYPE_GYROSCOPE, 1);
			Float valueZ = getSensorValue(Sensor.TYPE_GYROSCOPE, 2);
			if (valueX != null) {
				// The magnitude is the Euclidean norm of the three axes: readings 3, 4 and 0 give
				// 5 rad/s.
				double magnitude = Math.sqrt(valueX.floatValue() * valueX.floatValue()
						+ valueY.floatValue() * valueY.floatValue()
						+ valueZ.floatValue() * valueZ.floatValue());
				Quantity2 quantity2 = Quantity2
						.parse(magnitude + "rad/s");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gyroscopex".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GYROSCOPE, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "rad/s");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gyroscopey".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GYROSCOPE, 1);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "rad/s");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gyroscopez".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GYROSCOPE, 2);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "rad/s");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("magnetic".equals(name)) {
			Float valueX = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 0);
			Float valueY = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 1);
			Float valueZ = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 2);
			if (valueX != null) {
				double magnitude = Math.sqrt(valueX.floatValue() * valueX.floatValue()
						+ valueY.floatValue() * valueY.floatValue()
						+ valueZ.floatValue() * valueZ.floatValue());
				Quantity2 quantity2 = Quantity2.parse(magnitude
						+ "\u00B5T");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("magneticx".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "\u00B5T");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("magneticy".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 1);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "\u00B5T");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("magneticz".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_MAGNETIC_FIELD, 2);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "\u00B5T");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("accelerometer".equals(name)) {
			Float valueX = getSensorValue(Sensor.TYPE_ACCELEROMETER, 0);
			Float valueY = getSensorValue(Sensor.TYPE_ACCELEROMETER, 1);
			Float valueZ = getSensorValue(Sensor.TYPE_ACCELEROMETER, 2);
			if (valueX != null) {
				double magnitude = Math.sqrt(valueX.floatValue() * valueX.floatValue()
						+ valueY.floatValue() * valueY.floatValue()
						+ valueZ.floatValue() * valueZ.floatValue());
				Quantity2 quantity2 = Quantity2.parse(magnitude + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("accelerometerx".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_ACCELEROMETER, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("accelerometery".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_ACCELEROMETER, 1);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("accelerometerz".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_ACCELEROMETER, 2);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gravity".equals(name)) {
			Float valueX = getSensorValue(Sensor.TYPE_GRAVITY, 0);
			Float valueY = getSensorValue(Sensor.TYPE_GRAVITY, 1);
			Float valueZ = getSensorValue(Sensor.TYPE_GRAVITY, 2);
			if (valueX != null) {
				double magnitude = Math.sqrt(valueX.floatValue() * valueX.floatValue()
						+ valueY.floatValue() * valueY.floatValue()
						+ valueZ.floatValue() * valueZ.floatValue());
				Quantity2 quantity2 = Quantity2.parse(magnitude + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gravityx".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GRAVITY, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gravityy".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GRAVITY, 1);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("gravityz".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_GRAVITY, 2);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("linear_accelerometer".equals(name)) {
			Float valueX = getSensorValue(
					Sensor.TYPE_LINEAR_ACCELERATION, 0);
			Float valueY = getSensorValue(
					Sensor.TYPE_LINEAR_ACCELERATION, 1);
			Float valueZ = getSensorValue(
					Sensor.TYPE_LINEAR_ACCELERATION, 2);
			if (valueX != null) {
				double magnitude = Math.sqrt(valueX.floatValue() * valueX.floatValue()
						+ valueY.floatValue() * valueY.floatValue()
						+ valueZ.floatValue() * valueZ.floatValue());
				Quantity2 quantity2 = Quantity2.parse(magnitude + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("linear_accelerometerx".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_LINEAR_ACCELERATION, 0);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("linear_accelerometery".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_LINEAR_ACCELERATION, 1);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("linear_accelerometerz".equals(name)) {
			Float value = getSensorValue(Sensor.TYPE_LINEAR_ACCELERATION, 2);
			if (value != null) {
				Quantity2 quantity2 = Quantity2.parse(value + "m/s^2");
				Expression body = new NumericConstant(quantity2);
				custom.setBody(body);
			}
			waitMillis(1000);
		} else if ("sum".equals(name)) {
			Expression argument = custom.getOperand();
			// Folds every argument and every non-empty range cell with the simple combiner; an
			// all-empty range sets a null body.
			Expression body = reduceExpression(this, argument, cells, new SimpleCombiner());
			custom.setBody(body);
		} else if ("avg".equals(name)) {
			Expression argument = custom.getOperand();
			// Reduces with a counting combiner, then divides the simplified total by the
			// combiner's count. A null or non-numeric total leaves the body unset.
			CountingCombiner counter = new CountingCombiner();
			Expression total = reduceExpression(this, argument, cells, counter);
			if (total != null)
				total = total.simplify(this);
			if (total instanceof NumericConstant) {
				Expression body = new Division(total, new NumericConstant(new Quantity2(counter.getCount())));
				custom.setBody(body);
			}
		} else if ("max".equals(name)) {
			Expression argument = custom.getOperand();
			// Reduces the same way as sum, but with the max combiner and, in the next branch, the
			// min combiner.
			Expression body = reduceExpression(this, argument, cells, new MaxCombiner());
			custom.setBody(body);
		} else if ("min".equals(name)) {
			Expression argument = custom.getOperand();
			Expression body = reduceExpression(this, argument, cells, new MinCombiner());
			custom.setBody(body);
		} else if ("def".equals(name)) {
			// def("name", value) defines a unit named by the unquoted string with the given
			// measure and sets updated when that unit is new or changed. The body becomes value as
			// a quantity carrying that unit with factor 1. Other argument shapes are ignored.
			Expression argument = custom.getOperand();
			if (argument instanceof Sequence) {
				Sequence sequence = (Sequence) argument;
				Expression left = sequence.getLeft().simplify(this);
				Expression right = sequence.getRight().simplify(this);
				if (left instanceof NamedVariable && right instanceof NumericConstant) {
					NamedVariable nameOp = (NamedVariable) left;
					NumericConstant number = (NumericConstant) right;
					String arg = nameOp.toString();
					if (arg.startsWith("\"") && arg.endsWith("\"")) {
						arg = arg.substring(1, arg.length() - 1);
						CachedRateSource unit = new CachedRateSource(arg, number.getNumber(), view, uiHandler);
						Unit existing = (Unit) UnitRegistry.getBinaryUnits().get(unit.getKey());
						if (existing == null || !existing.getMeasure().equals(unit.getMeasure())) {
							updated = true;
							UnitRegistry.addOtherUnit(unit);
						}
						Quantity2 quantity = new Quantity2(number.getNumber());
						quantity.setSingleFactor(unit, 1.0);
						NumericConstant body = new NumericConstant(quantity);
						custom.setBody(body);
					}
				}
			}
		} else if ("critical".equals(name)) {
			// Each severity function wraps its argument in its own style expression, together with
			// the handler and the views.
			Expression argument = custom.getOperand();
			Expression body = new CriticalStyle(argument, uiHandler, views);
			custom.setBody(body);
		} else if ("major".equals(name)) {
			Expression argument = custom.getOperand();
			Expression body = new MajorStyle(argument, uiHandler, views);
			custom.setBody(body);
		} else if ("minor".equals(name)) {
			Expression argument = custom.getOperand();
			Expression body = new MinorStyle(argument, uiHandler, views);
			custom.setBody(body);
		} else if ("warning".equals(name)) {
			Expression argument = custom.getOperand();
			Expression body = new WarningStyle(argument, uiHandler, views);
			custom.setBody(body);
		} else if ("normal".equals(name)) {
			Expression argument = custom.getOperand();
			Expression body = new NormalStyle(argument, uiHandler, views);
			custom.setBody(body);
		} else if ("seconds".equals(name)) {
			// The current epoch time in truncated whole seconds with unit s; millis below gives
			// milliseconds with unit ms.
			long seconds = System.currentTimeMillis() / 1000;
			Quantity2 quantity2 = Quantity2.parse(seconds + "s");
			Expression body = new NumericConstant(quantity2);
			custom.setBody(body);
		} else if ("millis".equals(name)) {
			long millis = System.currentTimeMillis();
			Quantity2 quantity2 = Quantity2.parse(millis + "ms");
			Expression body = new NumericConstant(quantity2);
			custom.setBody(body);
		}
		// apply a user-defined function stored by evaluateAssignment
		Expression source = custom.getOperand().simplify(this);
		if (source instanceof Sequence) {
			Sequence sequence = (Sequence) source;
			LinkedList operands = sequence.getOperands();
			// Every operand must already be numeric. The key is the lowercased name plus the
			// arity, so f(2,3) looks up "f2".
			boolean complete = true;
			for (Iterator it = operands.iterator(); it.hasNext();) {
				Expression operand = (Expression) it.next();
				if (!(operand instanceof NumericConstant)) {
					complete = false;
					break;
				}
			}
			if (complete) {
				String keyName = name + operands.size();
				BinaryExpression assignment = cellMaps.functionDefinitions.get(keyName);
				if (assignment != null) {
					CustomFunction definition = (CustomFunction) assignment.getLeft();
					Expression body = definition.getOperand();
					Sequence argBody = (Sequence) body;
					Iterator it = argBody.getOperands().iterator();
					Iterator itArgs = operands.iterator();
					// Each parameter's previous binding is saved, the argument is bound, the
					// stored right side is simplified, and then the old bindings are restored so
					// that the parameters keep their outer values afterwards. For f(x,y)=x+y, the
					// call f(2,3) binds x=2 and y=3 and yields 5.
					HashMap bindings = new HashMap();
					while (it.hasNext() && itArgs.hasNext()) {
						NamedVariable variable = (NamedVariable) it.next();
						NumericConstant arg = (NumericConstant) itArgs.next();
						Expression bound = variable.getBound();
						bindings.put(variable, bound);
						variable.setBound(arg);
					}
					body = assignment.getRight().simplify();
					custom.setBody(body);
					for (Iterator iterator = bindings.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						NamedVariable variable = (NamedVariable) entry.getKey();
						Expression bound = (Expression) entry.getValue();
						variable.setBound(bound);
					}
				}
			}
		} else if (source == Expression.neutral) {
			// A call with no operand uses the definition stored under the bare name and takes its
			// right side unsimplified.
			BinaryExpression assignment = cellMaps.functionDefinitions.get(name);
			if (assignment != null) {
				Expression body = assignment.getRight();
				custom.setBody(body);
			}
		} else if (source instanceof NumericConstant) {
			// A single numeric argument uses the "1" key and binds the lone parameter with the
			// same save and restore.
			String keyName = name + "1";
			BinaryExpression assignment = cellMaps.functionDefinitions.get(keyName);
			if (assignment != null) {
				CustomFunction definition = (CustomFunction) assignment.getLeft();
				Expression body = definition.getOperand();
				NamedVariable variable = (NamedVariable) body;
				NumericConstant numericConstant = (NumericConstant) source;
				Expression bound = variable.getBound();
				variable.setBound(numericConstant);
				body = assignment.getRight().simplify();
				custom.setBody(body);
				variable.setBound(bound);
			}
		}
		return custom;
	}

	/**
	 * Resolves a cell reference to the simplified value of that cell and memoises the variable in
	 * cellResults. The variable is cached before its cell is parsed, so a reference cycle finds
	 * the entry and returns instead of recursing, and nestingDepth stops expansion at 20 levels. A
	 * cell whose value contains the variable itself leaves it unbound.
	 */
	@Override
	public Expression visitVariable(NamedVariable variable) {
		// Names are trimmed before they are used as cache keys and pattern input, so " A1 " and
		// "A1" share one entry.
		String key = variable.getName().trim();
		NamedVariable bound = (NamedVariable) cellMaps.cellResults.get(key);
		if (bound != null) {
			return bound;
		}
		nestingDepth++;
		Matcher matcher = Expression.compoundPattern.matcher(key);
		cellMaps.cellResults.put(key, variable);
		if (nestingDepth < 20 && matcher.matches()) {
			String columnName = matcher.group(2);
			// As in reduceExpression, "C5" maps to column 2, row 4.
			int row = matcher.group(3).charAt(0) - '1';
			int col = columnName.charAt(0) - 'A';
			CellKey cellKey = new CellKey(col, row);
			String cellValue = cells.get(cellKey);
			if (cellValue != null && cellValue.length() != 0) {
				Expression inner = Expression.parse(this, cellValue);
				inner = inner.simplify(this);
				if (!inner.getVariables().contains(variable)) {
					variable.setBound(inner);
				}
			}
		}
		nestingDepth--;
		return variable;
	}

	/**
	 * Returns whatever visitVariable memoised under this key.
	 */
	@Override
	public Expression visitLookup(String key) {
		return cellMaps.cellResults.get(key);
	}

	/**
	 * numberFormat is only stored and returned by this class.
	 */
	public CurrencyFunctions setNumberFormat(NumberFormat nf) {
		this.numberFormat = nf;
		return this;
	}

	/**
	 * Besides storing the executor, registers the currency units. It loads the bundled rate
	 * document when no rates are cached and otherwise re-registers every cached rate. A load
	 * failure is posted as a message on the UI handler instead of being thrown.
	 */
	public CurrencyFunctions setExecutor(ExecutorService executor) {
		this.executor = executor;
		if (currencyData.entries.isEmpty()) {
			try {
				loadBundledRates();
			} catch (Exception e) {
				uiHandler
						.post(new MessageTask(view, e.toString(), 2000));
			}
		} else {
			for (Iterator it = currencyData.entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Each cached code gets a new unit object tied to this instance's view and
				// handler.
				UnitRegistry.addBinaryUnit(new CachedRateSource(
						(String) entry.getKey(), (Quantity2) entry.getValue(), view, uiHandler));
			}
		}
		return this;
	}

	/**
	 * The flag takes effect for the evaluations that follow this call.
	 */
	public CurrencyFunctions setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
		return this;
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	/**
	 * True after the last storeFormula found a change, or after a unit definition was added or
	 * changed.
	 */
	public boolean hasUpdated() {
		return updated;
	}

}
