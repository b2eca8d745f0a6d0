/*
 * Parses infix formula text into a tree of Expression nodes, and gives every node shared rank
 * lookup, simplification and variable collection. parse trims the text and then tries separators
 * in a fixed order: assignment, sequence, implication, condition, logic, comparisons, sums,
 * products and quotients. Each time it splits only at occurrences outside the outer bracket pairs
 * from findBracketPairs and parses the pieces recursively. Text left after that is tried as a
 * function, power, root, bracket group, quoted name or labelled number. The same ExprVisitor
 * travels through every recursive call, resolving names and receiving assignments, equations,
 * custom functions and unresolved variables, while getPrecedence reads the ranks the static block
 * stores through registerClasses.
 */
package app.math.expr;

import app.math.core.LabeledValue;
import app.math.core.Quantity2;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Expression implements Serializable {
	/**
	 * Maps each registered class to an Integer rank, the number of entries present when its
	 * registerClasses call began, so the classes of one call share a rank: AssignExpression gets
	 * 1, the comparison group 6, AddExpression and Subtraction 13, Multiplication and Division 15.
	 */
	private static final HashMap classPriorities = new HashMap();
	
	public static final Pattern variablePattern = Pattern.compile("");
	public static final Pattern compoundPattern = Pattern.compile("");
	public static final Pattern powerPattern = Pattern.compile("");
	public static final Pattern functionPattern = Pattern.compile("");
	static final Pattern bracePattern = Pattern.compile("");

	private static final String[] operators = {	"", ":>", "&&", "||", "<=", ">=", "!=", 
												"=", "<", ">", "+", "-", "*", "^", "!", "/", "", ""};
	/**
	 * Longest operator text that startsWithOperatorAt and endsWithOperator test, enough for
	 * two-character entries such as ":>" or "<=".
	 */
	private static int operatorLength = 2;

	private static final String[] functionNames = { "sin", "sinh", "asin", "cos", "cosh", "acos", "tan", "tanh", "atan", "", "", "", "log"};
	private static int functionNameLength = 4;//length of the largest function name
	private static final HashSet operatorSet = new HashSet(Arrays.asList(operators));
	private static final HashSet functionNameSet = new HashSet(Arrays.asList(functionNames));

	public static final NumericConstant zero = new NumericConstant(Quantity2.ZERO);
	public static final NumericConstant one = new NumericConstant(Quantity2.ONE);
	public static final NumericConstant minusOne = new NumericConstant(Quantity2.MINUS_ONE);
	/**
	 * parse returns this shared instance for blank text, and product, createBinary and the power
	 * code compare against it with ==, so an empty operand drops out or skips simplification; an
	 * equal but separate constant is not treated this way.
	 */
	public static final NumericConstant neutral = new NumericConstant(Quantity2.NEUTRAL);
	
	static {
		registerClasses(BooleanConstant.class);
		registerClasses(AssignExpression.class);
		registerClasses(Sequence.class);
		registerClasses(Implies.class);
		registerClasses(ConditionalBranch.class);
		registerClasses(AndExpression.class);
		registerClasses(Disjunction.class, LessThanExpression.class, GreaterThan.class, LessEqualExpression.class, 
						GreaterOrEqual.class, Inequality.class, Equation.class);
		registerClasses(AddExpression.class, Subtraction.class);
		registerClasses(Multiplication.class, Division.class);
		registerClasses(UnaryExpression.class);
		registerClasses(Sinh.class);
		registerClasses(ArcSinExpression.class);
		registerClasses(Sin.class);
		registerClasses(Cosh.class);
		registerClasses(ArcCosExpression.class);
		registerClasses(Cos.class);
		registerClasses(TanhFunction.class);
		registerClasses(ArcTanExpression.class);
		registerClasses(Tan.class);
		registerClasses(Exp.class);
		registerClasses(Log10Expression.class);
		registerClasses(LnExpression.class);
		registerClasses(Log2Expression.class);
		registerClasses(LogBaseExpression.class);
		registerClasses(IfExpression.class);
		registerClasses(CustomFunction.class);
		registerClasses(NamedVariable.class, NumericConstant.class, Power.class);
		registerClasses(UnaryExpression.class);
	}
	/**
	 * 
	 * @param start position from which to search backwards
	 * @param string
	 * @param token e.g. "," oder " "
	 * @param braces bracket pairs as computed by findBracketPairs
	 * @return -1 or the index of the next earlier token outside of the bracket pairs
	 */
	public static int indexOfOutsideBrackets(int start, String string, String token, LinkedList braces){
		// The brace list runs from the rightmost pair leftward, so once a candidate lies at or
		// right of a pair's closing index no later pair can contain it; a candidate inside a pair
		// restarts the search at that pair's opening bracket. For "f(a,b),c" with "," and pairs
		// [(1,5)] the candidate 6 is returned at once, while in "f(a,b)" the comma at 3 is inside
		// and the search from 1 yields -1.
		int end = Quantity2.lastIndexOfOutsideQuotes(start, string, token);
		Iterator it = braces.iterator();
		while(end >= 0 && it.hasNext()){
			int[] nextPair = (int[]) it.next();//hat immer begin < end
			if(end >= nextPair[1])break;//token cannot have been in any further brace pair
			if(end < nextPair[0])continue;//i.e. to the left of the brace-pair
			end = Quantity2.lastIndexOfOutsideQuotes(nextPair[0], string, token);//start again by ignoring this brace pair
		}
		return end;
	}
	private static int findLastOutsideBrackets(String string, char token){
		return findLastOutsideBracketsFrom(string, token, string.length());
	}
	/**
	 * Finds the last ')' at or before from and its opening bracket; the token's last index is
	 * returned when no bracket exists or it lies right of that ')', otherwise the search repeats
	 * from the opening index. A ')' without an opening bracket, or the reverse, raises
	 * NumberFormatException.
	 */
	private static int findLastOutsideBracketsFrom(String string, char token, int from){
		int end = string.lastIndexOf(')', from);//could be -1
		int opening = Quantity2.findUnmatchedOpen(end - 1, string);
		if(opening < 0 && end >= 0 || opening >= 0 && end < 0) throw new NumberFormatException("Unbalanced Bracse <"+string+"> begin="+opening+" end="+end);
		int index = string.lastIndexOf(token, from);
		if(opening < 0) return index;
		if(index > end) return index;
		return findLastOutsideBracketsFrom(string, token, opening);
	}
	/**
	 * With no tokens to skip, firstIndexNotOf returns start itself when it lies inside the string
	 * and -1 at or past the end, e.g. 1 for ("ab", 1) and -1 for ("ab", 2).
	 */
	private static int firstIndexFrom(String string, int start){
		return firstIndexNotOf(string, start, new char[]{});
	}
	/**
	 * Scans down from start inclusive; start must be below the string length, since chars[start]
	 * is read directly.
	 */
	private static int lastIndexOfCharBefore(String string, int start, char token){
		char[] chars = string.toCharArray();
		while(start >= 0){
			if(token == chars[start]) return start;
			start --;
		}
		return -1;
	}
	/**
	 * notAny is true when the current char equals one of tokens; the first index at or after start
	 * matching none of them is returned, or -1.
	 */
	private static int firstIndexNotOf(String string, int start, char ... tokens){
		char[] chars = string.toCharArray();
		while(start < chars.length){
			boolean notAny = false;
			for (char token : tokens) {
				notAny = token == chars[start];
				if(notAny)break;
			}
			if(!notAny) return start;
			start ++;
		}
		return -1;
	}
	/**
	 * Tokens are tried in the given order and the first one found wins, so the result is the last
	 * outside-bracket position of the earliest listed token present, not the rightmost of all;
	 * with no tokens the result is -1.
	 */
	private static int indexOfAnyOperator(String string, LinkedList braces, char ... tokens){
		for (char cs : tokens) {
			int iend = indexOfOutsideBrackets(string.length(), string, new String(new char[]{ cs }), braces);
			if(iend >= 0) return iend;
		}
		return -1;
	}
	/**
	 * 
	 * @return maximum index of an occurrence of token not matching match
	 */
	private static int lastIndexOfUnmatched(String string, Pattern match, char token){
		// Positions covered by a match of match, as flagged by markMatches, are stepped over;
		// brackets are handled as in findLastOutsideBracketsFrom, continuing from the last pair's
		// opening bracket whenever the found token is not right of it.
		boolean[] match_marks = Expression.markMatches(string, match);
		int end = string.length() - 1;
		while(true){
			int closing = string.lastIndexOf(')', end);//could be -1
			int begin = Quantity2.findUnmatchedOpen(closing - 1, string);
			if(begin < 0 && closing >= 0 || begin >= 0 && closing < 0) throw new NumberFormatException("Unbalanced Bracse <"+string+"> begin="+begin+" end="+closing);
			while(true){
				end = lastIndexOfCharBefore(string, end, token);
				if(end < 0 || !match_marks[end]) break;// we don't want function names etc.
				end--;
			}
			if(begin < 0) return end;
			if(end > closing) return end;
			end = begin;
		}
	}
	/**
	 * a+b+c is combined as (a+b)+c.
	 * @param braces bracket pairs as computed by findBracketPairs
	 * @return null if operator does not occur outside of brackets
	 */
	public static Expression parseBinaryOperation(ExprVisitor context, Class operatorClass, String whole, String operator, LinkedList braces){
		// findAllOccurrences lists positions from right to left, so the last entry is the leftmost
		// operator and the chain is built left to right. For "a-b-c" the positions are [3, 1]:
		// result starts as parse("a"), the loop parses "b" between 1 and 3 into Subtraction(a, b),
		// and the final call makes Subtraction(Subtraction(a, b), c).
		int[] positions = findAllOccurrences(whole, operator, braces);
		if(positions.length == 0) return null;
		int position = positions[positions.length - 1];
		int length = operator.length();
		Expression result = parse(context, whole.substring(0, position));
		for(int i = positions.length - 2; i >= 0; --i){
			int pos = positions[i];
			Expression param = parse(context, whole.substring( position + length , pos));
			position = pos;
			result = createBinary(operatorClass, result, param, context, whole);
		}
		return createBinary(operatorClass, result, parse(context, whole.substring( position + length)), context, whole);
	}
	/**
	 * A name the context knows is returned as its built-in value; otherwise a new NamedVariable
	 * goes to visitVariable and whatever that returns is used.
	 */
	private static Expression resolveSymbol(ExprVisitor context, String name){
		Expression buildIn = context.visitLookup(name);
		return buildIn != null ? buildIn : context.visitVariable(new NamedVariable(name));
	}
	/**
	 * Drops an operand that is the neutral instance, so a product with empty text is just the
	 * other factor.
	 */
	private static Expression product(Expression ex1, Expression ex2){
		if(ex1 == neutral) return ex2;
		if(ex2 == neutral) return ex1;
		return new Multiplication(ex1, ex2);
	}
	/**
	 * 
	 * @param clazz
	 * @param lhs
	 * @param rhs
	 * @param whole used in error messages
	 * @return
	 */
	private static Expression createBinary(Class clazz, Expression lhs, Expression rhs, ExprVisitor context, String whole){
		try {
			BinaryExpression result = (BinaryExpression) clazz.getConstructor(new Class[]{ Expression.class, Expression.class }).newInstance(new Object[]{ lhs, rhs });
			if(rhs == neutral) return result;
			if(lhs == neutral) return result;
			if(clazz == Division.class &&
					lhs instanceof NumericConstant &&
					rhs instanceof NumericConstant &&
					((NumericConstant) rhs).getNumber().scaledValue(true) == 1.0)
				return result.simplify(context);
			return result;
		} catch (NoSuchMethodException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		} catch (SecurityException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		} catch (InstantiationException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		} catch (IllegalAccessException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		} catch (IllegalArgumentException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		} catch (InvocationTargetException e) {
			NumberFormatException movedThrow = new NumberFormatException("Could not created Binary for <" + whole + ">");
			movedThrow.initCause(e);
			throw movedThrow;
		}
	}

	/**
	 * Starts at the right end and, after each pair, continues left of its opening bracket, so
	 * listed pairs never overlap, come right to left, and a pair nested inside a listed one is not
	 * listed. A bracket found without its partner raises NumberFormatException.
	 */
	private static LinkedList findBracketPairs(String string) {
		LinkedList brackets = new LinkedList();
		int end = string.length() - 1;
		int begin = -1;
		do{
			end = Quantity2.findUnmatchedClose(end, string);
			begin = Quantity2.findUnmatchedOpen(end - 1, string);
			if(begin < 0 && end >= 0 || begin >= 0 && end < 0) throw new NumberFormatException("Unbalanced Bracse <"+string+"> begin="+begin+" end="+end);
			if(begin >= 0){
				brackets.add(new int[]{ begin, end });
				end = begin - 1;
			} 
		}while(begin >= 0);
		return brackets;
	}
	/**
	 * Every class of one call gets the current map size as rank, so classes of later calls rank
	 * higher.
	 */
	static void registerClasses(Class ... classes){
		int index = classPriorities.size();
		for (Class class1 : classes) {
			classPriorities.put(class1, index);
		}
	}
	/**
	 * Tests prefixes at off from the longest allowed length down to one character, so "<=" is
	 * checked before "<"; an off at or past the end gives false.
	 */
	private static boolean startsWithAnyInSet(String expressionString, int off, int maxLength, Set set){
		int fragment = Math.min(maxLength, expressionString.length() - off);
		while(fragment > 0){
			if(set.contains(expressionString.substring(off, off + fragment))) return true;
			--fragment;
		}
		return false;
	}
	/**
	 * @param string
	 * @param operator
	 * @param braces
	 * @return indices of the occurrences of operator outside of the brace pairs
	 */
	private static int[] findAllOccurrences(String string, String operator, LinkedList braces) {
		LinkedList positions = new LinkedList();
	    int index = string.length();
		while( (index = indexOfOutsideBrackets(index, string, operator, braces)) >= 0)
			positions.add(Integer.valueOf(index));
		int[] result = new int[positions.size()];
		int i = 0;
		for (Iterator it = positions.iterator(); it.hasNext(); i++) {
			result[i] = ((Integer)it.next()).intValue();
		}
		return result;
	}
	/**
	 * One flag per character, true for each index inside any match found by successive find()
	 * calls.
	 */
	public static boolean[] markMatches(CharSequence seq, Pattern pattern) {
		boolean[] markers = new boolean[seq.length()];
		Matcher matcher = pattern.matcher(seq);
		while(matcher.find())for(int i = matcher.start(); i < matcher.end(); ++i){
			markers[i] = true;
		}
		return markers;
	}
	/**
	 * Mirror of firstIndexNotOf scanning downward; with no tokens, lastIndexFrom gets start back
	 * whenever it is not negative.
	 */
	private static int lastIndexNotOf(String string, int start, char ... tokens){
		char[] chars = string.toCharArray();
		while(start >= 0){
			boolean notAny = false;
			for (char token : tokens) {
				notAny = token == chars[start];
				if(notAny)break;
			}
			if(!notAny) return start;
			start --;
		}
		return -1;
	}
	/*
	 Potenzrechnung
    Wurzel ziehen
    Funktionsauswertung
    Punktrechnung
    Strichrechnung
    Vergleichsoperatoren
    logische Operatoren: und, oder, (nicht)
    Auswahl (wenn - dann)
    Folge
    Zuweisung
    */
	public static Expression parse(ExprVisitor context, String string){
		string = string.trim();
		// Empty text yields neutral, which callers use to notice a missing operand.
		if(string.length() == 0) return neutral;
		if("true".equals(string)) return BooleanConstant.TRUE;
		if("false".equals(string)) return BooleanConstant.FALSE;
		if("indeterminate".equals(string)) return BooleanConstant.UNDEFINED;
		// A leading '!' negates everything after it, so "!a&&b" becomes the Negation of the
		// AndExpression of a and b.
		if(string.charAt(0) == '!') return new Negation(parse(context, string.substring(1)));
		// Bracket pairs are recomputed for each attempt; the assignment reaches the context only
		// after both sides have been parsed.
		Expression expr = parseBinaryOperation(context, AssignExpression.class, string, ":=", findBracketPairs(string));
		if(expr != null){
			context.visitAssign((AssignExpression) expr);
			return expr;
		}
		expr = parseBinaryOperation(context, Sequence.class, string, ",", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, Implies.class, string, "", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, Implies.class, string, ":>", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, ConditionalBranch.class, string, ":", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, AndExpression.class, string, "&&", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, Disjunction.class, string, "||", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, LessEqualExpression.class, string, "<=", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, GreaterOrEqual.class, string, ">=", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, LessThanExpression.class, string, "<", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, GreaterThan.class, string, ">", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, Inequality.class, string, "!=", findBracketPairs(string));
		if(expr != null) return expr;
		// An equation is handed to visitEquation once its tree is built.
		expr = parseBinaryOperation(context, Equation.class, string, "=", findBracketPairs(string));
		if(expr != null) {
			context.visitEquation((Equation) expr);
			return expr;
		}
		// The last '+' outside brackets counts as a binary plus only when it is not at index 0,
		// not right after another operator as in "a*+b", and not right after '^' as in "a^+2"; the
		// trim at the start keeps the prefix non-empty once the index is above 0.
		int plusi = lastIndexOfUnmatched(string, bracePattern, '+');
		if(plusi >= 0 && !endsWithOperator(string, plusi)){
			String prefix = string.substring(0, plusi).trim();
			//a^b^c
			if(plusi != 0 && prefix.charAt(prefix.length() - 1) != '^'){
				expr = parseBinaryOperation(context, AddExpression.class, string, "+", findBracketPairs(string));
				if(expr != null) return expr;
			}
		}
		// Same test for '-', so "2*-3" and a leading "-x" fall through to later rules.
		int minusi = lastIndexOfUnmatched(string, bracePattern, '-');
		if(minusi >= 0 && !endsWithOperator(string, minusi)){
			String prefix = string.substring(0, minusi).trim();
			if(minusi != 0 && prefix.charAt(prefix.length() - 1) != '^')
				return parseBinaryOperation(context, Subtraction.class, string, "-", findBracketPairs(string));
		}
		expr = parseBinaryOperation(context, Multiplication.class, string, "*", findBracketPairs(string));
		if(expr != null) return expr;
		expr = parseBinaryOperation(context, Multiplication.class, string, "", findBracketPairs(string));
		if(expr != null) return expr;
		// Division is tried only when findLastOutsideBrackets sees a '/' outside brackets; that
		// call also rejects unbalanced brackets with NumberFormatException.
		if(findLastOutsideBrackets(string, '/') >= 0){
			expr = parseBinaryOperation(context, Division.class, string, "/", findBracketPairs(string));
			if(expr != null) return expr;
		}

		// Reached only after every operator split failed, so "sin x+1" has already become
		// AddExpression of sin x and 1, and parseFunction sees just "sin x".
		Expression function = parseFunction(context, string);
		if(function != null){
			return function;
		}
		
		int iend = indexOfAnyOperator(string, findBracketPairs(string), new char[]{ });
		int end = iend;
		while((end > 0) && string.charAt(end - 1) == ' ') --end;//do not include space
		if(end >= 0){
			boolean isExponent = endsWithFunctionName(string, end);
			if(isExponent) return parse(context, string.substring(0, end) + string.substring(iend + 1));
			if(!startsWithOperatorAt(string, iend + 1) && !endsWithOperator(string, end)){
				Expression e1 = parse(context, string.substring(0, end));
				Expression e2 = parse(context, string.substring(iend + 1));
				// A product of two constants whose right factor scales to 1.0 is simplified at
				// once, as createBinary does for such divisions.
				if(e1 instanceof NumericConstant && e2 instanceof NumericConstant && ((NumericConstant) e2).getNumber().scaledValue(true) == 1.0)
					return product(e1, e2).simplify(context);
				return product(e1, e2);
			} 
		}
		// Group 1 is looked up as a symbol; when group 4 is missing or blank the symbol alone is
		// returned, otherwise it is multiplied by the parsed group 4.
		Matcher tokens = compoundPattern.matcher(string);
		if(tokens.matches()){
			if(tokens.group(4) == null || tokens.group(4).trim().length() == 0)
				return resolveSymbol(context, tokens.group(1));
			return new Multiplication(resolveSymbol(context, tokens.group(1)), parse(context, tokens.group(4)));
		}

		int lastLeftBrace = -1;
		int lastRightBrace = -1;
		// The list is built right to left, so getLast yields the leftmost outer pair; the "last"
		// brace indices below refer to that pair.
		LinkedList brackets = findBracketPairs(string);
		if(!brackets.isEmpty()){
			int[] last = (int[]) brackets.getLast();
			lastLeftBrace = last[0];
			lastRightBrace = last[1];
		}
		if(lastLeftBrace >= 0){
			if(lastRightBrace < 0)
				throw new NumberFormatException("Closing Brace missing <" + string + ">");
			// Text wrapped in one pair, such as "(a+b)", is parsed without its brackets, and "()"
			// gives neutral.
			if(lastLeftBrace == 0 && lastRightBrace == string.length() - 1){
				String trimmed = string.substring(lastLeftBrace + 1, lastRightBrace).trim();
				if(trimmed.length() == 0) return neutral;
				return parse(context, trimmed);
			}
		} else if(lastRightBrace >= 0) 
			throw new NumberFormatException("Opening Brace missing <" + string + ">");
		else{
			// Without brackets, a value with no label is a plain number; a non-neutral value
			// followed by a label not starting with an operator becomes that number times the
			// parsed label.
			LabeledValue qtty = Quantity2.parseWithRemainder(string);
			if(qtty.getLabel() == null) return NumericConstant.of(qtty.getValue());
			if(!qtty.getValue().isNeutral() && !startsWithOperatorAt(qtty.getLabel(), 0)){
				Expression compound = parse(context, qtty.getLabel());
				return product(NumericConstant.of(qtty.getValue()), compound);
			}
		}
		
		iend = indexOfAnyOperator(string, findBracketPairs(string), new char[]{ });
		if(iend >= 0 && (lastLeftBrace < 0 || iend == lastIndexFrom(string, lastLeftBrace - 1) || iend == firstIndexFrom(string, lastRightBrace + 1))){
			Expression base = parse(context, string.substring(0, iend));
			int begin = iend + 1;
			Matcher matcher = powerPattern.matcher(string.substring(begin));
			if(matcher.find()){
				Expression powers = parse(context, matcher.group(1));
				String rest = matcher.group(2);
				if(rest != null){
					Expression rightMult = parse(context, rest);
					return new Multiplication(new Power(base, powers), rightMult);
				} else
					return new Power(base, powers);
			}
			Expression exponent = parse(context, string.substring(begin));
			return exponent == neutral ? base : new Power(base, exponent);
		}
		// Text before '√' is the root index and text after it the radicand: "3√(x)" gives Power(x,
		// 1/3), and with nothing before '√' the index is 2. It applies only with no brackets or
		// when the leftmost pair opens right after the '√'.
		int root = findLastOutsideBrackets(string, '√');//find the last
		if(root >= 0 && (lastLeftBrace < 0 || lastLeftBrace == root + 1) ){
			Expression base = parse(context, string.substring(0, root));
			Expression powers = parse(context, string.substring(root + 1) );
			return base == neutral ? new Power(powers, new Division(one, NumericConstant.of(new Quantity2(2.0)))) : new Power(powers, new Division(one, base));
		}

		// A minus passed over by the earlier check, such as one at index 0, splits here; empty
		// text before it becomes a neutral left operand.
		expr = parseBinaryOperation(context, Subtraction.class, string, "-", findBracketPairs(string));
		if(expr != null) return expr;
        // The text is cut around the leftmost pair into before, inside and after. When the part
        // before matches variablePattern, group 1 names a CustomFunction of the inside, passed
        // through visitFunction and multiplied by any trailing text; otherwise the non-empty parts
        // are multiplied, skipping any that parse to the shared one instance.
        if(lastLeftBrace >= 0){
        	String[] parts = { string.substring(0, lastLeftBrace), string.substring(lastLeftBrace + 1, lastRightBrace), string.substring(lastRightBrace + 1) };
            Matcher matcher = Expression.variablePattern.matcher((parts[0]).trim());
            if(matcher.find()){
              Expression func = context.visitFunction(new CustomFunction(matcher.group(1), parse(context, parts[1])));
              if(parts[2].length() == 0) return func;
              return new Multiplication(func, parse(context, parts[2]));
            }
            Expression factors = one;
            for (String str : parts){
              if(str.trim().length() == 0) continue;
              Expression factor = parse(context, str);
              if(factor == one) continue;
              if(factors == one) factors = factor;
              else factors = product(factors, factor);
            }
            return factors;
        }
        
        // 34 is the char code of '"'. A quoted name keeps its quotes when resolved, a missing
        // closing quote is appended, and text after the closing quote is multiplied onto the
        // quoted name.
        int beginQuot = string.indexOf(34);
        int endQuot = string.indexOf(34, beginQuot + 1);
        if(beginQuot == 0){
        	if(endQuot == string.length() - 1) 
        		return resolveSymbol(context, string);
        	if(endQuot == -1){
        		string += "\""; 
        		return resolveSymbol(context,string);
        	}
        	return new Multiplication(resolveSymbol(context, string.substring(0, endQuot + 1)), parse(context, string.substring(endQuot + 1)));
        }
        // parseWithRemainder splits a leading value from a label; with no label the number alone
        // is returned.
        LabeledValue qtty = Quantity2.parseWithRemainder(string);
        if(qtty.getLabel() == null){
          return NumericConstant.of(qtty.getValue());
        }
        // The value and group 1 form the base, group 1 alone when the value is the shared ONE,
        // while the parsed group 4 is the exponent, or one when group 4 is absent.
        Matcher matcher = functionPattern.matcher(qtty.getLabel());
        if(matcher.find()){
          String exmsString = matcher.group(1);
          String spotsString = matcher.group(3);
          String funcString = matcher.group(4);
          expr = funcString != null ? parse(context, funcString) : one;
          Expression base = exmsString.length() == 0 ? NumericConstant.of(qtty.getValue()) 
        		  : qtty.getValue() == Quantity2.ONE ? 
        				  parse(context, exmsString) 
        				  : product(NumericConstant.of(qtty.getValue()),  parse(context, exmsString));
          Expression exponent;
          // In this branch the parsed group 4 becomes the base and the earlier base the root
          // index, used as Division(one, index).
          if(spotsString != null && spotsString.equals("")){
        	  exponent = new Division(one, base);
        	  base = expr;
          } else
        	  exponent = expr;
          // An empty exponent leaves the base unpowered.
          if(exponent == neutral) return base;
          return new Power(base, exponent);
        }
        
	  if(function != null){
		return function;
	  }
	  // The value is compared by identity with Quantity2.ONE, so only that shared instance means a
	  // bare name; any other value multiplies the name, or the parsed label when it starts with
	  // '('.
	  String name = qtty.getLabel().trim();
	  if(qtty.getValue() == Quantity2.ONE) return resolveSymbol(context, name);
	  boolean compound = name.startsWith("(");
	  NumericConstant constant = NumericConstant.of(qtty.getValue());
	  return compound ? product(constant, parse(context, name)) : product(constant, resolveSymbol(context, name));
	}
	/**
	 * Uses ExprVisitor.defaultContext, so lookups and notifications go to that shared context.
	 */
	public static Expression parse(String string){
		return parse(ExprVisitor.defaultContext, string);
	}
	/**
	 * 
	 * @param string
	 * @param off the index after the last character of the name
	 * @return whether the text before off ends with a function name
	 */
	private static boolean endsWithFunctionName(String string, int off) {
		return endsWithAnyInSet(string, off, functionNameLength, functionNameSet);
	}
	/**
	 * 
	 * @param string
	 * @param off the index after the last character
	 * @param maxLength of names in set
	 * @param set of names to be checked
	 * @return
	 */
	private static boolean endsWithAnyInSet(String string, int off, int maxLength, Set set) {
		String expressionString = string.substring(0, off).trim();
		int len = expressionString.length();
		int fragment = Math.min(maxLength, len);
		while(fragment > 0){
			if(set.contains(expressionString.substring(len - fragment, len))) return true;
			--fragment;
		}
		return false;
	}
	/**
	 * Longer names are checked before their prefixes, so "sinh", "asin", "cosh", "acos", "tanh"
	 * and "atan" are not read as "sin", "cos" or "tan" of the rest; the argument is the remaining
	 * text, parsed recursively.
	 */
	public static Expression parseFunction(ExprVisitor context, String expressionString) {
		if(expressionString.startsWith("sinh")) return new Sinh(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("asin")) return new ArcSinExpression(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("sin")) return new Sin(parse(context, expressionString.substring(3)));
		if(expressionString.startsWith("cosh")) return new Cosh(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("acos")) return new ArcCosExpression(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("cos")) return new Cos(parse(context, expressionString.substring(3)));
		if(expressionString.startsWith("tanh")) return new TanhFunction(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("atan")) return new ArcTanExpression(parse(context, expressionString.substring(4)));
		if(expressionString.startsWith("tan")) return new Tan(parse(context, expressionString.substring(3)));
		if(expressionString.startsWith("exp")) return new Exp(parse(context, expressionString.substring(3)));
		if(expressionString.startsWith("")) return new Log10Expression(parse(context, expressionString.substring(2)));
		if(expressionString.startsWith("")) return new LnExpression(parse(context, expressionString.substring(2)));
		if(expressionString.startsWith("")) return new Log2Expression(parse(context, expressionString.substring(2)));
		if(expressionString.startsWith("log")){
			// Text after "log" holds base and argument, split at the first space: "log 100" gives
			// base 10 of 100, "log2 8" base 2 of 8, a bare "log2" base 2 of neutral, and "logx" or
			// "logx y" fail to parse a number and become base 10 of the whole rest.
			String system = expressionString.substring(3);
			try{
				int spaceIndex = system.indexOf(' ');
				if(spaceIndex >= 0){
					if(spaceIndex == 0) return new LogBaseExpression(10, parse(context, system.substring(spaceIndex))); else
					return new LogBaseExpression(Double.parseDouble(system.substring(0, spaceIndex)), parse(context, system.substring(spaceIndex)));
				}
				if(system.length() == 0) return new LogBaseExpression(10, neutral);
				double parsed = Double.parseDouble(system);
				return new LogBaseExpression(parsed, neutral);
			} catch(NumberFormatException exc){
				return new LogBaseExpression(10, parse(context, system));
			}
		}
		if(expressionString.startsWith("")) return new IfExpression(parse(context, expressionString.substring(2)));
		return null;
	}
	/**
	 * Unlike the suffix check, no trimming happens here, so a space before an operator hides it.
	 */
	private static boolean startsWithOperatorAt(String string, int off) {
		return startsWithAnyInSet(string, off, operatorLength, operatorSet);
	}
	private static boolean endsWithOperator(String string, int off) {
		return endsWithAnyInSet(string, off, operatorLength, operatorSet);
	}
	private static int lastIndexFrom(String string, int i) {
		return lastIndexNotOf(string, i, new char[]{});
	}
	/**
	 * Runs simplify(ExprVisitor) with a new Environment instead of a caller's context.
	 */
	public Expression simplify(){
		Environment context = new Environment();
		return simplify(context);
	}
	public abstract Expression repeat(ExprVisitor context, Expression term, int count);

	public abstract String format(NumberFormat numberFormat);
	/**
	 * Passes a null format, as toString does through format(null).
	 */
	public StringBuilder appendTo(StringBuilder builder){
		return appendTo(builder, null);
	}
	public abstract StringBuilder appendTo(StringBuilder builder, NumberFormat format);

	public abstract void collectVariables(Set<NamedVariable> result);

	/**
	 * The class chain is walked upward, so a subclass of a registered class takes its rank; a
	 * chain with no registered class gets the map size, which no stored rank exceeds.
	 */
	public int getPrecedence(){
		for(Class clazz = this.getClass(); clazz != null; clazz = clazz.getSuperclass()){
			Integer prec = (Integer) classPriorities.get(clazz);
			if(prec != null) return prec.intValue();
		}
		return classPriorities.size();
	}
	/**
	 * One pass of repeat with the node itself as term; reduce delegates here, so overriding
	 * simplify changes both.
	 */
	public Expression simplify(ExprVisitor context){
		return repeat(context, this, 1);
	}
	public Expression reduce(ExprVisitor context){
		return simplify(context);
	}
	/**
	 * True when other's rank is at most this one's: a Multiplication (15) against an AddExpression
	 * (13) gives true, the reverse false.
	 */
	public final boolean precedenceAtMost(Expression other){
		return other.getPrecedence() <= this.getPrecedence();
	}
	/**
	 * LinkedHashSet keeps the order in which collectVariables adds variables and drops repeats.
	 */
	public Set getVariables(){
		Set result = new LinkedHashSet();
		collectVariables(result);
		return result;
	}

	public abstract boolean hasUnit();

	@Override
	public String toString(){
		return format(null);
	}
}
