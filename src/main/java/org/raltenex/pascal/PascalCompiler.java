package org.raltenex.pascal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import unnamed.ArrayUtil;
import unnamed.Assembler;
import unnamed.ClassAttribute;
import unnamed.ClassFile;
import unnamed.CodeAttribute;
import unnamed.Cursor;
import unnamed.FieldInfo;
import unnamed.FileNode;
import unnamed.FunctionAliases;
import unnamed.Lexer;
import unnamed.MemberRef;
import unnamed.MethodInfo;
import unnamed.ObjectArrayList;
import unnamed.ProgressReporter;
import unnamed.RegexMatcher;
import unnamed.ResourceInputStream;
import unnamed.ResourceReader;
import unnamed.Sequence;
import unnamed.StringBufferWriter;
import unnamed.StringCursor;
import unnamed.Utf8Constant;

public final class PascalCompiler
	extends ProgressReporter {

	/**
	 * The source of the program.
	 */
	private String sourceName;

	/**
	 * The lexer used to read this program.
	 */
	private Lexer lexer;

	/**
	 * Storage for the generated assembler listing.
	 */
	private StringBufferWriter output = new StringBufferWriter();

	/*
	 * Global variables, arrays and record types
	 */
	private Hashtable variables = new Hashtable();
	private Hashtable arrays = new Hashtable();
	private Hashtable records = new Hashtable();

	/*
	 * Record the number of labels and temporaries created
	 */
	private int labelCounter = 0;
	private int tempCounter = 0;

	/*
	 * Exit labels of the enclosing loops
	 */
	private Stack loopLabels = new Stack();

	private Routine localFrame;

	private Hashtable constants = new Hashtable();
	private Hashtable typeAliases = new Hashtable();
	private ClassFile classFile = new ClassFile();
	private StringBuffer methodBody = new StringBuffer();
	private final String libraryPath;
	private int stackDepth = 0;
	private int maxStackDepth;
	private ProcedureTable methodTable = new ProcedureTable();
	private final FileNode classPath;
	private final Vector exports = new Vector();

	public PascalCompiler(String source, String libPath, FileNode classPath) {
		sourceName = source;
		libraryPath = libPath;
		this.classPath = classPath;
	}

	public final byte[] compile()
		throws CompileError {

		try {
			/* Create a template class file and load the "runtime" library into this class */
			classFile.read(new DataInputStream(new ResourceInputStream("/FW")));
			loadLibraries();

			// Each nextStep and report pair advances the progress shown for the compile stage
			// named in the message.
			nextStep();
			report("Начало компиляции");
			lexer = new Lexer(new StringCursor(sourceName));

			// Reset to the initial conditions
			lexer.reset();

			// The whole char range is accepted first; then letters, '_' and '$' are made word
			// characters, so "$FF" reaches parseFactor as one identifier. Everything up to 0x20 is
			// skipped as white space.
			lexer.setRange(0x0000, 0xffff);
			lexer.addRange('A', 'Z');
			lexer.addRange('a', 'z');
			lexer.addChar('_');
			lexer.addChar('$');
			lexer.addSkipRange(0x0000, 0x0020);

			// Make the lexer ignore case!
			lexer.setIgnoreCase(true);
			// Keywords are compared with equalsIgnoreCase throughout, so the lexer matches that by
			// ignoring case.
			lexer.setKeepNewlines(true);

			lexer.addQuote('\'');
			lexer.finish();

			nextStep();
			report("Заголовок...");

			/* Read the init header */
			if (acceptKeyword("program")) {
				/* Skip the program name */
				expectToken(-3);
				expectToken(';');
			}

			/* Start the class */
			emitLine(".class FW");

			nextStep();
			report("Импорты...");
			parseImports();
			nextStep();
			report("Типы...");
			parseTypes();
			nextStep();
			report("Константы...");
			parseConstants();
			nextStep();
			report("Переменные...");
			parseVarDeclarations();
			nextStep();
			report("Процедуры и функции...");
			parseRoutines();
			nextStep();
			report("Тело программы...");
			emitMainMethod();

			/* Write the finished class file */
			final ByteArrayOutputStream target = new ByteArrayOutputStream();
			classFile.write(new DataOutputStream(target));

			System.out.println(output);

			return target.toByteArray();
		}
		catch (IOException e) {
			// I/O failures are reported as compile errors at the lexer's current position.
			throw new CompileError(e.toString(), lexer);
		}
	}

	/**
	 * Some game constants in j2me.
	 */
	private void defineGameConstants()
		throws CompileError {
		defineConstant("KE_NONE", "I", String.valueOf(0));
		for (int digit = 0; digit < 10; digit += 1) {
			// Digit keys are the codes of '0' to '9', that is 48 to 57.
			defineConstant("KE_KEY" + digit, "I", String.valueOf(48 + digit));
		}
		defineConstant("KE_STAR", "I", String.valueOf((int) '*'));
		defineConstant("KE_POUND", "I", String.valueOf((int) '#'));

		defineConstant("GA_NONE", "I", String.valueOf(0));
		defineConstant("GA_FIRE", "I", String.valueOf(8));
		defineConstant("GA_LEFT", "I", String.valueOf(2));
		defineConstant("GA_RIGHT", "I", String.valueOf(5));
		defineConstant("GA_UP", "I", String.valueOf(1));
		defineConstant("GA_DOWN", "I", String.valueOf(6));
		defineConstant("GA_GAMEA", "I", String.valueOf(9));
		defineConstant("GA_GAMEB", "I", String.valueOf(10));
		defineConstant("GA_GAMEC", "I", String.valueOf(11));
		defineConstant("GA_GAMED", "I", String.valueOf(12));
	}

	/* The part of a dotted name after the first dot */
	private static String afterDot(String s) {
		return s.substring(s.indexOf('.') + 1);
	}

	/* The part of a dotted name before the first dot */
	private static String beforeDot(String s) {
		return s.substring(0, s.indexOf('.'));
	}

	/**
	 * Compile the main program body into the run method.
	 */
	private void emitMainMethod()
		throws IOException, CompileError {
		int runIndex;

		expectKeyword("begin");

		/* Start the run method */
		emitLine(".method public run()V");
		stackDepth = 0;
		maxStackDepth = 0;

		// This finds the index of run()V in the template class so the main program can be
		// assembled into it.
		for (runIndex = 0; runIndex < classFile.getMethodCount(); runIndex += 1) {
			if ("run".equals(classFile.getMethodName(runIndex)) && "()V".equals(classFile.getMethodDescriptor(runIndex))) {
				break;
			}
		}

		methodBody.delete(0, methodBody.length());

		nextStep();
		report("Массивы...");

		/* Initialize the arrays */
		final Enumeration arrayNames;

		// Arrays are created before the program body runs, so every global array exists before its
		// first use. The order in which the Hashtable enumerates them does not matter because each
		// creation is independent.
		for (arrayNames = arrays.keys(); arrayNames.hasMoreElements();) {
			final String varName;
			final TypeDescriptor arrInfo;
			String elementType;

			varName = (String) arrayNames.nextElement();
			arrInfo = (TypeDescriptor) arrays.get(varName);

			/* Generate the assignment to the array */
			pushInt(arrInfo.getLength());
			adjustStack(1);

			/* Create the new array */
			elementType = arrInfo.getJavaName();

			/* Output the instruction, and also the assignment */
			emitLine((arrInfo.getTypeCode().length() == 1 ? "" : "a") + "newarray " + elementType);
			emitLine("putstatic FW/" + arrInfo.getOwnerName() + " [" +
				arrInfo.getTypeCode());
			adjustStack(-1);
		}

		nextStep();
		report("Записи...");

		/* Initialize the records */
		final Enumeration recordNames;

		// Every global of a record type gets a new instance before the body runs, so field access
		// never loads a null record.
		for (recordNames = variables.keys(); recordNames.hasMoreElements();) {
			final String varName;
			final String varType;

			varName = (String) recordNames.nextElement();
			varType = (String) variables.get(varName);

			// Record types are keyed by their lowercased type code, "l<name>;", which matches what
			// parseRecord registers.
			if (records.containsKey(varType.toLowerCase())) {
				final SymbolTable recordType;

				recordType = (SymbolTable) records.get(varType.toLowerCase());

				/* Create a new instance of this record and assign it to the record */
				emitLine("new " + recordType.getName());
				adjustStack(1);
				emitLine("dup");
				adjustStack(1);
				emitLine("invokespecial " + recordType.getName() + "/<init>()V");
				adjustStack(-1);
				storeVariable(varName);
			}
		}

		nextStep();
		report("Основная программа...");

		parseStatements();
		expectKeyword("end.");

		/* Add code so we shut off the application nicely! */
		emitLine("invokestatic FW/exitApp()V");
		emitLine("return");

		/* Assemble this code */
		nextStep();
		report("Ассемблирование...");
		new Assembler(classFile).assemble(methodBody.toString(), runIndex);
		classFile.setMaxStack(runIndex, maxStackDepth);
		emitLine(".end method");
		nextStep();
		report("Готово...");
	}

	/**
	 * Parse a type declaration and return its type code.
	 */
	private String parseType(String context)
		throws IOException, CompileError {
		String typeCode;

		if (acceptToken('(')) {
			int count;
			String typeName;

			count = 0;
			// An enumerated type gets a fresh name. Each listed identifier becomes a constant of
			// that type, numbered from 0 in order; for example, (red, green) defines red = 0 and
			// green = 1.
			typeName = newTempName();

			while (!acceptToken(')')) {
				final String identifier;

				expectToken(-3);
				identifier = lexer.text.toLowerCase();

				if (!peekToken(')')) {
					expectToken(',');
				}

				defineConstant(identifier, typeName, String.valueOf(count));
				count += 1;
			}

			/* An enumerated type.. */
			typeCode = typeName;
		}
		else {
			String typeWord;

			expectToken(-3);
			typeWord = lexer.text;

			if (typeWord.equalsIgnoreCase("array")) {
				/* An array declaration */
				final int arrayLength;

				expectToken('[');

				/* Try to parse a primitive key type */
				if (acceptToken(-2)) {
					arrayLength = (int) lexer.number;
				}
				else if (acceptToken(-3)) {
					final TypedName tn;

					tn = lookupConstant(lexer.text.toLowerCase());

					if (!tn.getType().equals("I")) {
						throw new CompileError("Длина массива должна быть целым числом", lexer);
					}

					/* Parse the lower string */
					arrayLength = Integer.parseInt(tn.getValue());
				}
				else {
					throw new SyntaxError("Integer или константа", String.valueOf(lexer.line), lexer);
				}

				expectToken(']');
				expectKeyword("of");

				/* Parse the type declared here */
				expectToken(-3);

				// An array type code is "[" followed by the element code and then the length. For
				// example, "array[10] of integer" becomes "[I10".
				typeCode = "[" + mapTypeName(lexer.text) + arrayLength;
			}
			else if (typeWord.equals("record")) {
				// Only a named type declaration may define a record; field types are parsed with a
				// null context.
				if (context == null) {
					throw new CompileError("Вложенные record не поддерживаются", lexer);
				}

				/* The record is named after the declared type, lowercased */
				typeCode = parseRecord(context);
			}
			else {
				/* A "normal" type identifier */
				typeCode = mapTypeName(typeWord);
			}
		}

		return typeCode;
	}

	/* Token types: -3 is an identifier, -2 a number, other values are single characters */
	private void expectToken(int expected)
		throws IOException, SyntaxError {
		int token = lexer.nextType();
		if (token != expected) {
			throw new SyntaxError(Lexer.tokenName(expected), Lexer.tokenName(token), lexer);
		}
	}

	private void expectKeyword(String keyword)
		throws IOException, SyntaxError {
		expectToken(-3);
		String ident = lexer.text;
		if (!keyword.equalsIgnoreCase(ident)) {
			throw new SyntaxError(keyword, ident, lexer);
		}
	}

	private void emitLine(String line) {
		final String temp;

		temp = line + "\n";

		output.write(temp);
		methodBody.append(temp);
	}

	private void parseStatements()
		throws IOException, CompileError {
		while (!isKeyword("end.") && !isKeyword("end") && !isKeyword("until")) {
			parseStatement();
			expectToken(';');
		}
	}

	/**
	 * The token is read and then handed back with advance, so the next read returns it again.
	 * acceptToken and acceptKeyword rely on this by peeking first and consuming only on a match.
	 */
	private boolean peekToken(int expected)
		throws IOException {
		int token = lexer.nextType();
		lexer.advance();
		if (token == expected) {
			return true;
		}
		return false;
	}

	private boolean isKeyword(String keyword)
		throws IOException {
		if (peekToken(-3)) {
			return keyword.equalsIgnoreCase(lexer.text);
		}
		return false;
	}

	/* Parse the global variable declarations */
	private void parseVarDeclarations()
		throws IOException, CompileError {
		final Sequence varNames;

		varNames = new ObjectArrayList();

		if (!isKeyword("var")) {
			return;
		}

		expectKeyword("var");

		// Loop through, parsing global variable declarations
		while (true) {
			/* Eat any previously declared identifiers */
			varNames.clear();

			while (true) {
				// Read off the optional comma
				acceptToken(',');
				expectToken(-3);

				final String ident;

				ident = lexer.text.toLowerCase();

				// These keywords end the var section. advance hands the keyword back so the
				// following section can read it.
				if ("procedure".equals(ident) || "function".equals(ident) || "begin".equals(ident)) {
					lexer.advance();
					return;
				}

				varNames.add(ident);

				if (peekToken(',')) {
					continue;
				}

				expectToken(':');

				String varType;

				if (acceptToken('(')) {
					int count;
					String typeName;

					count = 0;
					typeName = newTempName();

					while (!acceptToken(')')) {
						final String identifier;

						expectToken(-3);
						identifier = lexer.text.toLowerCase();

						if (!peekToken(')')) {
							expectToken(',');
						}

						defineConstant(identifier, typeName, String.valueOf(count));
						count += 1;
					}

					/* An enumerated type.. */
					varType = typeName;
				}
				else {
					String typeWord;

					expectToken(-3);
					typeWord = lexer.text;

					if (typeWord.equals("array")) {
						/* An array declaration */
						final int arrayLength;

						expectToken('[');

						/* Try to parse a primitive key type */
						if (acceptToken(-2)) {
							arrayLength = (int) lexer.number;
						}
						else if (acceptToken(-3)) {
							final TypedName tn;

							tn = lookupConstant(lexer.text.toLowerCase());

							if (!tn.getType().equals("I")) {
								throw new CompileError("Длина массива должна быть целым", lexer);
							}

							/* Parse the lower string */
							arrayLength = Integer.parseInt(tn.getValue());
						}
						else {
							throw new SyntaxError("Integer или константа", String.valueOf(lexer.line), lexer);
						}

						expectToken(']');
						expectKeyword("of");

						/* Parse the type declared here */
						expectToken(-3);

						varType = "[" + mapTypeName(lexer.text) + arrayLength;

						for (Cursor it = varNames.iterator(); it.hasNext();) {
							final String v;

							v = (String) it.next();

							// Warn of multiple definition
							if (constants.get(v) != null) {
								throw new CompileError("Переопределение константы " + v);
							}
							if (variables.get(v) != null) {
								throw new CompileError("Переопределение переменной " + v);
							}

							/* Take this name and store it's size in the array */
							final Object val;

							val = arrays.put(v, new TypeDescriptor(varType.substring(1), v, arrayLength));

							if (val != null) {
								throw new CompileError("Переопределение переменной " + v);
							}
						}
					}
					else if (typeWord.equals("record")) {
						/* A record type */
						varType = parseRecord("record" + tempCounter++);
					}
					else {
						/* A "normal" type identifier */
						varType = mapTypeName(typeWord);
					}
				}

				final String declaredType = varType;

				for (Cursor it = varNames.iterator(); it.hasNext();) {
					final String v;

					v = (String) it.next();
					varType = declaredType;

					// The length is split off the array code. For a reference element the length
					// follows the last ';', and for a primitive element it starts at index 2. For
					// example, "[Ljava/lang/String;5" gives length 5, and "[I10" gives "[I" and
					// 10.
					if (varType.startsWith("[")) {
						/* An array declaration: split the length off the type */
						final String value;
						int offset;

						if ((offset = varType.lastIndexOf(';') + 1) == 0) {
							offset = 2;
						}

						value = varType.substring(offset);
						varType = varType.substring(0, offset);

						/* Take this name and store it's size in the array */
						arrays.put(v, new TypeDescriptor(varType.substring(1), v, Integer.parseInt(value)));
					}

					// Warn of multiple definition
					if (constants.get(v) != null) {
						throw new CompileError("Redefinion of constant " + v);
					}
					if (variables.get(v) != null) {
						throw new CompileError("Redefinion of variable " + v);
					}

					// Place this name in the symbol table
					final Object val;

					// Hashtable.put returns the earlier value, so a non-null result means the name
					// was already declared.
					val = variables.put(v, varType);

					if (val != null) {
						throw new CompileError("Redefinion of variable " + v);
					}

					/* Normalize the type to Jasmin aliases */
					if (varType.startsWith("I")) {
						varType = "I";
					}

					// Declare this identifier in the output stream
					emitLine(".field public static " + v + " " + varType);
					// Access flags 9 are public and static, matching the .field line emitted
					// above.
					classFile.addField(new FieldInfo(9,
						classFile.addConstant(new Utf8Constant(v)),
						classFile.addConstant(new Utf8Constant(varType)),
						0, new ClassAttribute[]{}));
				}

				/* The declaration ended with a semi-colon */
				expectToken(';');
				break;
			}
		}
	}

	/* Parse the params to a call expression, returning the type string */
	private String parseArguments()
		throws IOException, CompileError {
		final StringBuffer rt;

		rt = new StringBuffer();

		/* Expect the opening paren */
		expectToken('(');

		while (!peekToken(')')) {
			String r;

			r = parseRelation();

			/* Collect the argument type */
			rt.append(r);

			if (!peekToken(')')) {
				expectToken(',');
			}
		}

		expectToken(')');

		return rt.toString();
	}

	private void parseStatement()
		throws IOException, CompileError {
		/*
		 * <Block<<Assignment<<ProcedureCall<<IfStatement<<RepeatStatement<<WhileStatement
		 */
		if (isKeyword("begin")) {
			parseBlock();

			/*
			 * <<IfStatement Syntax: if expression then statement [else statement]
			 */
		}
		else if (isKeyword("if")) {
			final String expr;
			final String elseLabel;

			expectKeyword("if");

			/* Parse the relation */
			expr = parseRelation();

			if (!expr.equals("Z")) {
				throw new CompileError(expr, "Z", lexer);
			}

			expectKeyword("then");

			/* Generate the if statement */
			elseLabel = newLabel();

			/* Generate the if clause code */
			emitLine("ifeq " + elseLabel);
			adjustStack(-1);

			/* Parse the second expression */
			parseStatement();

			final String doneLabel;

			doneLabel = newLabel();

			// Without else, the done label is never placed; only the else label marks the end.
			if (!acceptKeyword("else")) {
				emitLine(elseLabel + ":");
				return;
			}

			emitLine("goto " + doneLabel);
			emitLine(elseLabel + ":");

			/* Parse the post statement */
			parseStatement();

			/* Finish off */
			emitLine(doneLabel + ":");
			return;
		}

		/*
		 * <<WhileStatement Syntax: while expression do statement;
		 */
		else if (isKeyword("while")) {
			final String startLabel;
			final String doneLabel;
			final String expr;

			/* Match the keyword */
			expectKeyword("while");
			startLabel = newLabel();
			doneLabel = newLabel();

			/* Generate the loop header */
			emitLine(startLabel + ":");

			/* Generate the expression */
			expr = parseRelation();

			if (!expr.equals("Z")) {
				throw new CompileError(expr, "Z", lexer);
			}

			/* Compare the value on top of the stack to zero */
			emitLine("ifeq " + doneLabel);
			adjustStack(-1);
			expectKeyword("do");

			// The exit label is pushed for the body and popped after it, so a break binds only to
			// this loop.
			pushLoopLabel(doneLabel);
			parseStatement();
			popLoopLabel();

			/* Generate the goto */
			emitLine("goto " + startLabel);
			emitLine(doneLabel + ":");
			return;

			/*
			 * <<RepeatStatement Syntax: repeat statement until expression;
			 */
		}
		else if (isKeyword("repeat")) {
			final String startLabel;
			final String doneLabel;
			final String expr;

			/* Match the keyword */
			expectKeyword("repeat");
			startLabel = newLabel();
			doneLabel = newLabel();

			/* Generate the loop header */
			emitLine(startLabel + ":");

			/* Parse the statement */
			pushLoopLabel(doneLabel);
			parseStatements();
			popLoopLabel();

			/* Match the until */
			expectKeyword("until");

			/* Generate the expression */
			expr = parseRelation();

			if (!expr.equals("Z")) {
				throw new CompileError(expr, "Z", lexer);
			}

			/* Compare the value on top of the stack to zero */
			emitLine("ifeq " + startLabel);
			adjustStack(-1);

			/* Generate the goto */
			emitLine(doneLabel + ":");
			return;

			/*
			 * <<ForStatement Syntax: for assignment [ to | downto ] expression [ do statement ]
			 */
		}
		else if (isKeyword("for")) {
			final String startLabel;
			final String doneLabel;

			/* Match the keyword */
			expectKeyword("for");

			startLabel = newLabel();
			doneLabel = newLabel();

			/* Get the assignment variable */
			expectToken(-3);

			final String variable;

			variable = lexer.text.toLowerCase();

			/* Parse the assignment */
			parseAssignment(variable);

			/* Generate the stubs */
			emitLine(startLabel + ":");

			/* Parse the comparison operator */
			boolean isDown;

			if (acceptKeyword("downto")) {
				isDown = true;
			}
			else {
				expectKeyword("to");
				isDown = false;
			}

			/* Load the variable */
			final String varType;

			varType = loadVariable(variable);
			convertType(varType, "I");

			/* Parse the second expression */
			convertType(parseRelation(), "I");

			/* Generate some conditional code test against zero */
			emitLine("if_icmp" + (isDown ? "lt " : "gt ") + doneLabel);
			adjustStack(-2);

			/* Check the final expression */
			expectKeyword("do");

			/* Parse the statement */
			pushLoopLabel(doneLabel);
			parseStatement();
			popLoopLabel();

			/* Load the loop variable again */
			loadVariable(variable);
			convertType(varType, "I");

			/* Increment or decrement the number */
			emitLine("iconst_1");
			adjustStack(1);
			emitLine(isDown ? "isub" : "iadd");
			adjustStack(-2);
			adjustStack(1);

			/* Copy the top of the stack back into the loop variable */
			storeVariable(variable);

			/* Generate the return to loop beginning */
			emitLine("goto " + startLabel);
			emitLine(doneLabel + ":");
			return;

			/*
			 * <<BreakStatement
			 */
		}
		else if (acceptKeyword("break")) {
			final String label;

			// break jumps to the exit of the innermost enclosing loop.
			if (loopLabels.isEmpty() || (label = (String) loopLabels.peek()) == null) {
				throw new CompileError("Break вне цикла", lexer);
			}

			/* Output a jump to the label */
			emitLine("goto " + label);
			return;
		}
		else if (isKeyword("case")) {
			parseCase();
			return;
		}
		else if (acceptKeyword("inline")) {
			final boolean acceptParen;

			/* Emit the inline instruction text, then read its stack effect */
			acceptParen = acceptToken('(');
			// The quoted text is emitted as a raw instruction, and the number after the comma is
			// added to the tracked stack depth.
			expectToken('\'');
			emitLine(lexer.text);
			expectToken(',');
			/* Accept int */
			expectToken(-2);
			adjustStack((int) lexer.number);

			if (acceptParen) {
				expectToken(')');
			}

			return;

			/*
			 * <<Assignment Assignment Syntax: Identifier := expression || Identifier [ expression ] :=
			 * expression
			 */
		}
		else if (peekToken(';')) {
			/* Empty statment */
			return;
		}
		else {
			/* Try to parse an assignment or arrayassignment */
			String ident;

			expectToken(-3);
			ident = lexer.text;

			/* Assignment */
			if (peekToken(':')) {
				/* Try to parse an assignment */
				parseAssignment(ident);

				/* Array assignment */
			}
			else if (peekToken('[')) {
				final TypeDescriptor td;
				final String elemType;

				/* Retrieve the type for this array */
				if ((td = (TypeDescriptor) arrays.get(ident.toLowerCase())) == null) {
					throw new CompileError("Массив " + ident.toLowerCase() + " не найден", lexer);
				}

				/* Load the array and put it on the stack */
				emitLine("getstatic FW/" + td.getOwnerName() + " [" + td.getTypeCode());
				adjustStack(1);

				/* Parse the index expression in brackets */
				expectToken('[');
				convertType(parseRelation(), "I");
				expectToken(']');

				/* Parse the assignment operator */
				expectToken(':');
				expectToken('=');

				/* Parse the relation */
				elemType = td.getTypeCode();

				/* Store the value into the array */
				convertType(parseRelation(), elemType);

				// Element stores use the element type's own prefix, for example iastore, castore
				// or bastore.
				emitLine(typeSuffix(elemType, false) + "astore");
				adjustStack(-1);
				return;
			}
			else {
				/* Procedure call or type cast */
				String param;
				String typeString;

				/* Parse the arguments */
				param = "";

				if (peekToken('(')) {
					param = parseArguments();
				}

				// A simple type name used as a statement casts its argument list in place;
				// coerceType does the conversion.
				if (isSimpleType(ident)) {
					typeString = mapTypeName(ident);

					/* Coerce the argument */
					coerceType(param, typeString);
				}
				else {
					String functionName;

					functionName = ident.toLowerCase() + "(" + param + ")";
					// The name is recorded with the '_' prefix, the same form as the runtime
					// method names in M.
					exports.addElement("_" + ident.toLowerCase());
					emitLine(methodTable.getCallCode(functionName));

					if (ident.equals("write") || ident.equals("writeln")) {
						adjustStack(1);
						adjustStack(-1);
					}

					/* Pop the arguments */
					adjustStack(-ProcedureTable.parseParamTypes(functionName).length);

					/* Pop the result */
					if (!methodTable.getReturnType(functionName).equals("V")) {
						adjustStack(1);
						emitLine("pop");
						adjustStack(-1);
					}
				}
			}
		}
	}

	private String parseRelation()
		throws IOException, CompileError {
		/*
		 * <Relation<<ArithmeticExpression [ = | <> | >= | <= | > | < ] ArithmeticExpression
		 */
		String expr1 = parseSimpleExpression();

		while (true) {
			String expr2;

			if (acceptToken('<')) {
				if (acceptToken('>')) {
					/* Not equal to */
					expr2 = parseSimpleExpression();

					// Two object operands are compared through M/equals, which leaves a boolean;
					// <> then negates it.
					if (expr1.startsWith("L") && expr2.startsWith("L")) {
						/* Two objects */
						adjustStack(-2);
						emitLine("invokestatic M/equals(Ljava/lang/Object;Ljava/lang/Object;)Z");
						adjustStack(1);
						emitNot();
					}
					else {
						if (!expr2.startsWith("I") && !(expr1.equals("Z") && expr2.equals("Z"))) {
							/* Try to coerce into an int; two booleans compare as they are */
							convertType(expr2, "I");
						}

						final String l1;
						final String l2;

						/* Contruct an if ne */
						adjustStack(-2);
						l1 = newLabel();
						// Each comparison branches to push 1 or 0, so every relation leaves a
						// single int and is typed Z.
						emitLine("if_icmpne " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
				}
				else if (acceptToken('=')) {
					/* Less than or equal to */
					expr2 = parseSimpleExpression();

					if (expr1.equals("Ljava/lang/String;") && expr2.equals("Ljava/lang/String;")) {
						/* Compare the two strings */
						emitLine("invokevirtual java/lang/String/compareTo(Ljava/lang/String;)I");
						adjustStack(-1);

						final String l1;
						final String l2;

						l1 = newLabel();
						emitLine("ifle " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
					else {
						if (!expr2.startsWith("I")) {
							/* Try to coerce into an int */
							convertType(expr2, "I");
						}

						final String l1;
						final String l2;

						/* Doit, less than or equal to */
						adjustStack(-2);
						l1 = newLabel();
						emitLine("if_icmple " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
				}
				else {
					/* Less than */
					expr2 = parseSimpleExpression();

					if (expr1.equals("Ljava/lang/String;") && expr2.equals("Ljava/lang/String;")) {
						/* Compare the two strings */
						emitLine("invokevirtual java/lang/String/compareTo(Ljava/lang/String;)I");
						adjustStack(-1);

						final String l1;
						final String l2;

						l1 = newLabel();
						emitLine("iflt " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
					else {
						if (!expr2.startsWith("I")) {
							/* Try to coerce into an int */
							convertType(expr2, "I");
						}

						final String l1;
						final String l2;

						/* Less than operation */
						adjustStack(-2);
						l1 = newLabel();
						emitLine("if_icmplt " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
				}

				// After a comparison the left side becomes Z, so a chained relation compares
				// against a boolean.
				expr1 = "Z";
			}
			else if (acceptToken('>')) {
				if (acceptToken('=')) {
					/* Greater than or equal to */
					expr2 = parseSimpleExpression();

					if (expr1.equals("Ljava/lang/String;") && expr2.equals("Ljava/lang/String;")) {
						/* Compare the two strings */
						emitLine("invokevirtual java/lang/String/compareTo(Ljava/lang/String;)I");
						adjustStack(-1);

						final String l1;
						final String l2;

						l1 = newLabel();
						emitLine("ifge " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
					else {
						if (!expr2.startsWith("I")) {
							/* Try to coerce into an int */
							convertType(expr2, "I");
						}

						final String l1;
						final String l2;

						/* Greater than or equal to operation */
						adjustStack(-2);
						l1 = newLabel();
						emitLine("if_icmpge " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
				}
				else {
					/* Greater than */
					expr2 = parseSimpleExpression();

					if (expr1.equals("Ljava/lang/String;") && expr2.equals("Ljava/lang/String;")) {
						/* Compare the two strings */
						emitLine("invokevirtual java/lang/String/compareTo(Ljava/lang/String;)I");
						adjustStack(-1);

						final String l1;
						final String l2;

						l1 = newLabel();
						emitLine("ifgt " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
					else {
						if (!expr2.startsWith("I")) {
							/* Try to coerce into an int */
							convertType(expr2, "I");
						}

						final String l1;
						final String l2;

						/* Greater than operation */
						adjustStack(-2);
						l1 = newLabel();
						emitLine("if_icmpgt " + l1);
						emitLine("iconst_0");

						l2 = newLabel();
						emitLine("goto " + l2);
						emitLine(l1 + ":");
						emitLine("iconst_1");
						emitLine(l2 + ":");
						adjustStack(1);
					}
				}

				expr1 = "Z";
			}
			else if (acceptToken('=')) {
				/* Equals */
				expr2 = parseSimpleExpression();

				if (expr1.startsWith("L") && expr2.startsWith("L")) {
					/* Two objects */
					adjustStack(-2);
					emitLine("invokestatic M/equals(Ljava/lang/Object;Ljava/lang/Object;)Z");
					adjustStack(1);
				}
				else {
					if (!expr2.startsWith("I") && !(expr1.equals("Z") && expr2.equals("Z"))) {
						/* Try to coerce into an int; two booleans compare as they are */
						convertType(expr2, "I");
					}

					final String l1;
					final String l2;

					/* Doit, an equality operation */
					adjustStack(-2);
					l1 = newLabel();
					emitLine("if_icmpeq " + l1);
					emitLine("iconst_0");

					l2 = newLabel();
					emitLine("goto " + l2);
					emitLine(l1 + ":");
					emitLine("iconst_1");
					emitLine(l2 + ":");
					adjustStack(1);
				}

				expr1 = "Z";
			}
			else {
				/* Nothing to do */
				break;
			}
		}

		return expr1;
	}

	private String parseTerm()
		throws IOException, CompileError {
		String expr1 = parseFactor();

		while (true) {
			String expr2;

			if (acceptToken('*')) {
				/* Coerce to the most specific type */
				expr2 = parseFactor();

				if (typeWidth(expr1) < typeWidth(expr2)) {
					emitLine("swap");
					convertType(expr1, expr2);
					emitLine("swap");
					expr1 = expr2;
				}
				else {
					convertType(expr2, expr1);
				}

				/* Multiplication, pop off the last item */
				adjustStack(-2);
				adjustStack(1);

				/* Doit, multiply the two together */
				if (expr1.startsWith("L")) {
					throw new CompileError(expr1, expr2, lexer);
				}

				emitLine(typeSuffix(expr1, true) + "mul");
			}
			else if (acceptToken('/')) {
				/* Division */
				expr2 = parseFactor();

				if (typeWidth(expr1) < typeWidth(expr2)) {
					emitLine("swap");
					convertType(expr1, expr2);
					emitLine("swap");
					expr1 = expr2;
				}
				else {
					convertType(expr2, expr1);
				}

				/* Division, pop off the last item */
				adjustStack(-2);
				adjustStack(1);

				/* Doit, divide*/
				if (expr1.startsWith("L")) {
					throw new CompileError(expr1, expr2, lexer);
				}

				emitLine(typeSuffix(expr1, true) + "div");
			}
			else if (isKeyword("div")) {
				/* Integer division (not modulo!) */

				expectKeyword("div");

				expr2 = parseFactor();

				// div converts the divisor to int, divides using the left operand's type, and
				// converts the result back to that type.
				convertType(expr2, "I");

				/* Shift the stack count */
				adjustStack(-2);
				adjustStack(1);

				/* Doit, divide*/
				if (expr1.startsWith("L")) {
					throw new CompileError(expr1, expr2, lexer);
				}

				emitLine(typeSuffix(expr1, true) + "div");
				convertType("I", expr1);
			}
			else if (isKeyword("mod")) {
				/* Integer remainder */

				expectKeyword("mod");

				expr2 = parseFactor();

				convertType(expr2, "I");

				/* Shift the stack count */
				adjustStack(-2);
				adjustStack(1);

				/* Doit, remainder */
				if (expr1.startsWith("L")) {
					throw new CompileError(expr1, expr2, lexer);
				}

				emitLine("irem");
				convertType("I", expr1);
			}
			else if (acceptKeyword("and")) {
				/* Can only be Z or I */
				final String target;

				// and, or and xor work bitwise on int when the left side is an integer no wider
				// than I, and logically on Z otherwise.
				if (typeWidth(expr1) <= typeWidth("I") && !expr1.equals("Z")) {
					target = "I";
				}
				else {
					target = "Z";
				}

				convertType(expr1, target);
				convertType(parseFactor(), target);
				adjustStack(-2);
				adjustStack(1);
				emitLine("iand");
				expr1 = target;
			}
			else {
				break;
			}
		}

		return expr1;
	}

	private String parseSimpleExpression()
		throws IOException, CompileError {
		String expr1 = parseTerm();

		while (true) {
			final String expr2;

			if (acceptKeyword("or")) {
				/* Can only be Z or I */
				final String target;

				if (typeWidth(expr1) <= typeWidth("I") && !expr1.equals("Z")) {
					target = "I";
				}
				else {
					target = "Z";
				}

				convertType(expr1, target);
				convertType(parseTerm(), target);
				adjustStack(-2);
				adjustStack(1);
				emitLine("ior");
				expr1 = target;
			}
			else if (acceptKeyword("xor")) {
				/* Can only be Z or I */
				final String target;

				if (typeWidth(expr1) <= typeWidth("I") && !expr1.equals("Z")) {
					target = "I";
				}
				else {
					target = "Z";
				}

				convertType(expr1, target);
				convertType(parseTerm(), target);
				adjustStack(-2);
				adjustStack(1);
				emitLine("ixor");
				expr1 = target;
			}
			else if (acceptToken('+')) {
				/* An arithmetic expression */
				expr2 = parseTerm();

				if (typeWidth(expr1) < typeWidth(expr2)) {
					emitLine("swap");
					convertType(expr1, expr2);
					emitLine("swap");
					expr1 = expr2;
				}
				else {
					convertType(expr2, expr1);
				}

				/* Addition */
				adjustStack(-2);
				adjustStack(1);

				if (expr1.equals("Ljava/lang/String;") || expr2.equals("Ljava/lang/String;")) {
					emitLine("invokevirtual java/lang/String/concat(Ljava/lang/String;)Ljava/lang/String;");
					expr1 = "Ljava/lang/String;";
				}
				else {
					emitLine(typeSuffix(expr1, true) + "add");
				}
			}
			else if (acceptToken('-')) {
				/* An arithmetic expression */
				expr2 = parseTerm();

				if (typeWidth(expr1) < typeWidth(expr2)) {
					emitLine("swap");
					convertType(expr1, expr2);
					emitLine("swap");
					expr1 = expr2;
				}
				else {
					convertType(expr2, expr1);
				}

				/* Subtraction */
				adjustStack(-2);
				adjustStack(1);

				/* Doit! */
				if (expr1.startsWith("L")) {
					throw new CompileError(expr1, expr2, lexer);
				}

				emitLine(typeSuffix(expr1, true) + "sub");
			}
			else if (peekToken(-2)) {
				/* A number directly following the term is added to it */
				expr2 = parseTerm();

				if (typeWidth(expr1) < typeWidth(expr2)) {
					emitLine("swap");
					convertType(expr1, expr2);
					emitLine("swap");
					expr1 = expr2;
				}
				else {
					convertType(expr2, expr1);
				}

				/* Addition */
				adjustStack(-2);
				adjustStack(1);

				if (expr1.equals("Ljava/lang/String;")) {
					emitLine("invokevirtual java/lang/String/concat(Ljava/lang/String;)Ljava/lang/String;");
				}
				else {
					emitLine(typeSuffix(expr1, true) + "add");
				}
			}
			// A word, # or quote right after a string is joined to it; then, do and else end the
			// expression instead.
			else if ((peekToken(-3) && !isKeyword("then") && !isKeyword("do") && !isKeyword("else")
				|| peekToken('#') || peekToken('\'')) && (expr1.equals("Ljava/lang/String;"))) {
				expr2 = parseFactor();
				convertType(expr2, expr1);
				adjustStack(-1);

				/* 2nd param on top of the stack, and 1st below */
				emitLine("invokevirtual java/lang/String/concat(Ljava/lang/String;)Ljava/lang/String;");
				adjustStack(1);
			}
			else {
				break;
			}
		}

		return expr1;
	}

	private String parseFactor()
		throws IOException, CompileError {
		/*
		 * <Factor<<Number<<ProcedureCall ((
		 */
		/* A regular number */
		if (peekToken(-2)) {
			double value;
			int i;

			expectToken(-2);
			// A literal with no fractional part is pushed as an int. For example, 3.0 is pushed
			// with iconst_3 and typed I, while 2.5 is pushed with ldc and typed F.
			i = (int) (value = lexer.number);

			if (i == value) {
				/* The number happens to be an integer, push it */
				pushInt(i);
				return "I";
			}
			/* Go with the double */
			emitLine("ldc " + value);
			adjustStack(1);
			return "F";

			/* One of the two charater forms, or a string */
		}
		else if (acceptToken('#')) {
			/* Must be a true integer */
			parseFactor();
			return "C";
		}
		else if (acceptToken('\'')) {
			/* Can be a character or a string */
			String str;

			str = "";

			do {
				str += lexer.text;
				adjustStack(1);

				if (peekToken('\'')) {
					// Two quotes in a row inside a literal stand for one quote character.
					str += '\'';
				}
			} while (acceptToken('\''));

			emitLine("ldc \"" + escapeString(str) + "\"");
			return "Ljava/lang/String;";

			/* A keyword that we can actually ignore safely */
		}
		else if (isKeyword("then")) {
			return "";
		}
		else if (isKeyword("do")) {
			return "";

			/* Constants... */
		}
		else if (acceptKeyword("true")) {
			adjustStack(1);
			emitLine("iconst_1");
			return "Z";
		}
		else if (acceptKeyword("false")) {
			adjustStack(1);
			emitLine("iconst_0");
			return "Z";
		}
		else if (acceptKeyword("not")) {
			/* Load the following value, go LOGICAL NOT on it */
			String oper;

			oper = parseFactor();

			/* Try to coerce the value into a boolean */
			convertType(oper, "Z");
			emitNot();

			/* Return the operand type */
			return oper;

			/* A regular identifier */
		}
		else if (acceptToken(-3)) {
			final String id;

			id = lexer.text;

			// Identifiers beginning with '$' are hexadecimal literals, for example "$1F" is 31.
			if (id.startsWith("$")) {
				/* Hexadecimal */
				return parseHexLiteral(id);
			}
			else if (id.equals("new")) {
				final String s;
				final String className;
				final String args;

				/* Parse an instantiation pattern */
				expectToken(-3);

				s = mapTypeName(lexer.text);

				if (!s.startsWith("L")) {
					throw new CompileError("Для операции new подходят только объекты", lexer);
				}

				/* Add a new object */
				className = s.substring(1, s.length() - 1);
				emitLine("new " + className);
				adjustStack(1);
				emitLine("dup");
				adjustStack(1);

				/* Now xlat the arguments */
				args = parseArguments();
				emitLine("invokespecial " + className + "/<init>(" + args + ")V");
				// The constructor pops its arguments and one of the two references, leaving the
				// new object.
				adjustStack(-(1 + ProcedureTable.parseParamTypes(args).length));
				return s;

				/* An array element */
			}
			else if (peekToken('[')) {
				final TypeDescriptor td;
				final String elemType;
				final String lowerId;

				lowerId = id.toLowerCase();

				/* Retrieve the type for this array */
				if ((td = (TypeDescriptor) arrays.get(lowerId)) == null) {
					throw new CompileError("Массив " + lowerId + " не найден", lexer);
				}

				/* Load the array and put it on the stack */
				emitLine("getstatic FW/" + td.getOwnerName() + " [" + td.getTypeCode());
				adjustStack(1);

				/* Parse the index expression in brackets */
				expectToken('[');
				convertType(parseRelation(), "I");
				expectToken(']');

				elemType = td.getTypeCode();

				/* Load the value from the array */
				emitLine(typeSuffix(elemType, false) + "aload");
				adjustStack(-2);
				adjustStack(1);
				return elemType;
			}
			else {
				final String lowerId;
				String globalType;

				lowerId = id.toLowerCase();

				// Globals are checked before functions, locals, types and constants, so a global
				// name hides them all.
				if ((globalType = (String) variables.get(lowerId)) != null) {
					/* A global variable, normalized to Jasmin aliases */
					if (globalType.startsWith("I")) {
						globalType = "I";
					}

					/* Load from the underlying vector */
					emitLine("getstatic FW/" + lowerId + " " + globalType);
					adjustStack(1);

					return globalType;
				}

				/* Parse the arguments of a possible call */
				String param;
				final String functionName;

				param = "";

				if (peekToken('(')) {
					param = parseArguments();
				}

				functionName = lowerId + "(" + param + ")";

				if (methodTable.contains(functionName)) {
					/* A precompiled method */
					final String returnType;

					returnType = methodTable.getReturnType(functionName);
					exports.addElement("_" + lowerId);

					/* Fully qualified call */
					emitLine(methodTable.getCallCode(functionName));
					adjustStack(-ProcedureTable.parseParamTypes(functionName).length);

					if (!returnType.equals("V")) {
						adjustStack(1);
					}

					return returnType;
				}
				else if ((localFrame != null) && localFrame.hasVariable(lowerId)) {
					/* Load in the local */
					final String localType;

					localType = localFrame.getVariable(lowerId);

					emitLine(typeSuffix(localType, true) + "load " + lowerId);
					adjustStack(1);

					return localType;
				}
				else if (isSimpleType(lowerId)) {
					/*
					 * Simple types are integer, float, double, int, real; but NOT a
					 * declared type.
					 */
					coerceType(param, mapTypeName(lowerId));
					return mapTypeName(lowerId);
				}
				else if (lowerId.equals("nil")) {
					adjustStack(1);
					emitLine("aconst_null");
					return "Ljava/lang/Object;";
				}
				else if (constants.containsKey(lowerId)) {
					final TypedName tn;

					/* A defined constant */
					tn = lookupConstant(lowerId);

					if (tn.getType().equals("Ljava/lang/String;")) {
						emitLine("ldc \"" + tn.getValue() + "\"");
					}
					else if (tn.getType().equals("C")) {
						// A char constant is pushed as its character code.
						pushInt(tn.getValue().charAt(0));
					}
					else if (tn.getType().startsWith("I")) {
						pushInt(Integer.parseInt(tn.getValue()));
					}
					else {
						emitLine("ldc " + tn.getValue());
					}

					adjustStack(1);

					return tn.getType();
				}
				else if (lowerId.indexOf('.') > 0) {
					/* A field of a record variable */
					return loadVariable(lowerId);
				}
				else {
					throw new CompileError("Переменная или функция " + lowerId + " не найдены", lexer);
				}
			}
		}
		else if (acceptToken('(')) {
			final String exprType;

			exprType = parseRelation();

			/* A regular paren group */
			expectToken(')');
			return exprType;

			/* Unary minus */
		}
		else if (acceptToken('-')) {
			String minus;

			minus = parseFactor();

			if (!minus.equals("F")) {
				convertType(minus, "I");
			}
			emitLine(typeSuffix(minus, true) + "neg");
			return minus;

			/* Unary plus */
		}
		else if (acceptToken('+')) {
			/* Try to coerce the value into an integer */
			convertType(parseFactor(), "I");
			return "I";
		}

		/* Garbage value, signal an error */
		throw new CompileError("Пропущено значение", lexer);
	}

	private String mapTypeName(String type) {
		if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("dword") ||
			type.equalsIgnoreCase("int")) {
			return "I";
		}
		else if (type.equalsIgnoreCase("real") || type.equalsIgnoreCase("double")) {
			return "F";
		}
		else if (type.equalsIgnoreCase("string")) {
			return "Ljava/lang/String;";
		}
		else if (type.equalsIgnoreCase("object")) {
			return "Ljava/lang/Object;";
		}
		else if (type.equalsIgnoreCase("recordStore")) {
			return "Ljavax/microedition/rms/RecordStore;";
		}
		else if (type.equalsIgnoreCase("resource")) {
			return "Ljava/io/InputStream;";
		}
		else if (type.equalsIgnoreCase("http")) {
			return "Ljavax/microedition/io/HttpConnection;";
		}
		else if (type.equalsIgnoreCase("image")) {
			return "Ljavax/microedition/lcdui/Image;";
		}
		else if (type.equalsIgnoreCase("command")) {
			return "Ljavax/microedition/lcdui/Command;";
		}
		else if (type.equalsIgnoreCase("byte")) {
			return "B";
		}
		else if (type.equalsIgnoreCase("float") || type.equalsIgnoreCase("single")) {
			return "F";
		}
		else if (type.equalsIgnoreCase("short") || type.equalsIgnoreCase("word")) {
			return "S";
		}
		else if (type.equalsIgnoreCase("boolean")) {
			return "Z";
		}
		else if (type.equalsIgnoreCase("char")) {
			return "C";
		}
		else if (typeAliases.containsKey(type.toLowerCase())) {
			return (String) typeAliases.get(type.toLowerCase());
		}
		else {
			/* A class type, map dots to slashes */
			return "L" + type.replace('.', '/') + ";";
		}
	}

	/* Return the width of a type */
	static int typeWidth(String type) {
		if (type.equals("Z") || type.equals("B")) {
			return 1;
		}
		else if (type.equals("S") || type.equals("C")) {
			return 2;
		}
		else if (type.equals("I")) {
			return 4;
		}
		else if (type.equals("F")) {
			return 8;
		}

		/* An object */
		return Integer.MAX_VALUE;
	}

	/* Generate code to convert between numerical types */
	private void convertType(String from, String to)
		throws CompileError {
		/* Casted type */
		if (to == null) {
			throw new CompileError("to==null;from=" + from, lexer);
		}

		/* Original type */
		if (from == null) {
			throw new CompileError("from==null;to=" + to, lexer);
		}

		/* Sequence matcher */
		final RegexMatcher sequence;

		// Enumerated types are named "I" followed by digits (see newTempName), so this pattern
		// matches an enumerated type. A value of such a type converts only to its own type; any
		// other conversion is a compile error.
		sequence = new RegexMatcher("I\\d+");

		if (from.equals(to)) {
			/* The types are the same */
			return;
		}

		if (sequence.matches(from)) {
			throw new CompileError("Sequence", to, lexer);
		}

		if (sequence.matches(to)) {
			throw new CompileError(from, "Sequence", lexer);
		}

		if (to.equals("Z") || from.equals("Z")) {
			/* Booleans are not converted */
			throw new CompileError(from, to, lexer);
		}

		/* Char can only be constructed from a string */
		if (to.equals("C") && from.equals("Ljava/lang/String;")) {
			/* Push a constant zero */
			emitLine("iconst_0");
			adjustStack(1);

			/* Call function */
			emitLine("invokevirtual java/lang/String/charAt(I)C");
			return;
		}
		else if (to.equals("C")) {
			throw new CompileError(from, to, lexer);
		}

		/* try to convert to a string, this cannot fail */
		if (to.equals("Ljava/lang/String;") && (!from.equals("Ljava/lang/String;"))) {
			/* Use the valueof method */
			emitLine("invokestatic java/lang/String/valueOf(" + from + ")" + "Ljava/lang/String;");
			return;
		}

		if (typeWidth(from) <= typeWidth(to) && !from.equals("I")) {
			return;
		}

		if (from.startsWith("L") || to.startsWith("L")) {
			throw new CompileError(from, to, lexer);
		}

		/* Emit a primitive conversion instruction */
		emitLine(typeSuffix(from, true) + "2" + typeSuffix(to, false));
	}

	private void pushInt(int value)
		throws CompileError {
		adjustStack(1);

		// The shortest form is chosen by value: -1 to 5 use iconst, -128 to 127 use bipush, -32768
		// to 32767 use sipush, and anything else uses ldc. For example, 200 gives "sipush 200" and
		// 70000 gives "ldc 70000".
		if (value == -1) {
			emitLine("iconst_m1");
		}
		else if (value >= 0 && value <= 5) {
			emitLine("iconst_" + value);
		}
		else if ((value > 5 && value < 128) || (value < -1 && value >= -128)) {
			emitLine("bipush " + value);
		}
		else if ((value >= 128 && value < 32768) || (value < 128 && value >= -32768)) {
			// The second half of this test catches only -32768 to -129, because smaller magnitudes
			// were already handled above.
			emitLine("sipush " + value);
		}
		else {
			emitLine("ldc " + value);
		}
	}

	private void parseAssignment(String ident)
		throws IOException, CompileError {
		/* Find the identifier in the type table */
		String type;
		final String id;

		id = ident.toLowerCase();

		/* Eat the assignment token */
		expectToken(':');
		expectToken('=');

		/* Figure out what variable we are assigning to */
		if ((type = (String) variables.get(id)) == null && id.indexOf('.') > 0) {
			final String recordType;
			final SymbolTable st;

			// For "rec.field", the variable before the dot gives the record type, and its symbol
			// table gives the field type.
			if ((recordType = (String) variables.get(beforeDot(id))) == null) {
				throw new CompileError("Переменная " + id + " не найдена", lexer);
			}

			/* A field of a record variable */
			st = (SymbolTable) records.get(recordType.toLowerCase());
			type = st.lookup(afterDot(id.toLowerCase()));
		}

		// Locals are tried only when no global or record field matched.
		if ((type == null) && (localFrame != null) && localFrame.hasVariable(id)) {
			type = localFrame.getVariable(id);
		}

		if (type == null) {
			throw new CompileError("Переменная " + id + " не найдена", lexer);
		}

		/* Parse the relation */
		convertType(parseRelation(), type);

		// Enumerated types are stored as plain int.
		if (type.startsWith("I")) {
			type = "I";
		}

		/* Copy the top of the stack back into the variable */
		storeVariable(id);
	}

	/* Return the character for a given type string */
	private static String typeSuffix(String type, boolean longOK) {
		/* Array or object? */
		if (type.length() != 1) {
			// Every multi-character type code (objects, arrays, enumerated "I<n>" codes) uses the
			// reference form, for example aload or aastore.
			return "a";

			/* Bool */
		}
		else if (type.equals("Z") && !longOK) {
			// Boolean array elements use the byte form, so they are read with baload and
			// written with bastore.
			return "b";

			/* Integer? */
		}
		else if (longOK && typeWidth(type) < typeWidth("I")) {
			// With longOK, Z, B, S and C use the int form (iload, iadd, ireturn), because the JVM
			// has no arithmetic or local slots for them.
			return "i";
		}

		return type.toLowerCase();
	}

	private void parseBlock()
		throws IOException, CompileError {
		expectKeyword("begin");
		parseStatements();
		expectKeyword("end");
	}

	/**
	 * Labels are numbered once per compiler instance, so they never repeat across methods.
	 */
	private String newLabel() {
		return "Label" + (labelCounter++);
	}

	private String newTempName() {
		return "I" + (tempCounter++);
	}

	private void emitNot()
		throws CompileError {
		// This logical not turns zero into 1 and any other value into 0.
		adjustStack(-1);
		final String l1 = newLabel();
		emitLine("ifeq " + l1);
		emitLine("iconst_0");

		final String l2 = newLabel();
		emitLine("goto " + l2);
		emitLine(l1 + ":");
		emitLine("iconst_1");

		emitLine(l2 + ":");
		adjustStack(1);
	}

	private void pushLoopLabel(String label) {
		loopLabels.push(label);
	}

	private void popLoopLabel() {
		loopLabels.pop();
	}

	/* Parse procedures in the declaration section */
	private void parseRoutines()
		throws IOException, CompileError {
		while ((isKeyword("procedure")) || (isKeyword("function"))) {
			if (isKeyword("procedure")) {
				/* Parse the procedure keyword */
				expectKeyword("procedure");

				/* The name of the procedure follows */
				expectToken(-3);

				String identifier;

				identifier = lexer.text;

				String params;

				String[][] localNames;

				params = "";
				localNames = new String[0][];

				/* Process any parameters */
				if (peekToken('(')) {
					/*
					 * params = types, localNames = array of name-type pairs
					 */
					Object[] result;

					result = parseParameters();
					params = (String) (result[0]);
					localNames = (String[][]) result[1];
				}

				expectToken(';');

				String methodDesc;
				methodDesc = identifier.toLowerCase() + "(" + params + ")" + "V";

				// run()V is reserved for the main program body.
				if (methodDesc.equals("run()V")) {
					throw new CompileError("Имя процедуры не модет быть run", lexer);
				}
				else if (acceptKeyword("forward")) {
					// forward only records a marker; the body comes in a later declaration.
					methodTable.registerMarker(methodDesc, true);
				}
				else if (acceptKeyword("static")) {
					final String def;
					final String klass;

					final boolean inClass;

					inClass = acceptKeyword("in");
					expectToken(-3);
					// Without "in", the name is "Class.method" and is split by resolveClass. With
					// "in", only the class is given and the Pascal name is used as the method
					// name.
					klass = resolveClass(lexer.text, inClass);
					def = "invokestatic " + klass + (inClass ?
						"/" + methodDesc :
						"(" + params + ")V");

					/* The method is really an alias to a static method */
					methodTable.registerCode(methodDesc, def);
				}
				else if (acceptKeyword("virtual")) {
					int lastSlash;
					final boolean inClass;
					final String[] elements;
					String klass;
					final StringBuffer buf;

					inClass = acceptKeyword("in");

					expectToken(-3);

					klass = resolveClass(lexer.text, inClass);
					elements = ProcedureTable.parseParamTypes(params);
					buf = new StringBuffer();

					System.out.println("Params = " + params + " " + ArrayUtil.arrayToString(elements));

					/* Skip the first argument */
					for (int ic = 1; ic < elements.length; ic += 1) {
						buf.append(elements[ic]);
						System.out.println("Add " + elements[ic] + " " + params);
					}

					// klass already holds "class/method" from resolveClass, so the method name is
					// taken from the part after the last slash.
					if (!inClass) {
						/* Split off the method name */
						if ((lastSlash = klass.lastIndexOf('/')) < 0) {
							throw new SyntaxError("Класс.имя_функции", klass, lexer);
						}

						identifier = klass.substring(lastSlash + 1);
						klass = klass.substring(0, lastSlash);
					}

					/* The method is really an alias to a virtual method */
					methodTable.registerCode(methodDesc,
						"invokevirtual " +
						klass + "/" + identifier +
						"(" + buf + ")V");

				}
				else {
					/* Start the method */
					stackDepth = maxStackDepth = 0;
					emitLine(".method public static " + methodDesc);

					/* Add the code information for later use */
					final MethodInfo methodInfo;
					final int mi;

					// Flags 9 are public and static. The descriptor leaves out the Pascal name,
					// which is carried separately in the name constant, lowercased as calls use it.
					methodInfo = new MethodInfo(9,
						classFile.addConstant(new Utf8Constant(identifier.toLowerCase())),
						classFile.addConstant(new Utf8Constant("(" + params + ")V")),
						1, new ClassAttribute[]{new CodeAttribute(classFile.addConstant(new Utf8Constant("Code")))});
					mi = classFile.addMethod(methodInfo);

					/* Reset the buffer */
					methodBody.delete(0, methodBody.length());
					localFrame = new Routine(methodDesc, "invokestatic FW/" + methodDesc);

					/* Define the locals */
					for (int idx = 0; idx < localNames.length; idx += 1) {
						/* Define the local internally */
						localFrame.addVariable(localNames[idx][0], localNames[idx][1]);

						/* And in a save place for printing */
						emitLine(".var " + idx + " = " + localNames[idx][0]);
					}

					/* Add this as an available procedure */
					methodTable.register(localFrame);

					/* We can now parse the users locals */
					parseLocalVars();

					/* Parse the begin-end block of the procedure */
					parseBlock();

					/* Add a return in here */
					emitLine("return");
					// Clearing the frame stops later global code from resolving names as locals of
					// this procedure.
					localFrame = null;

					/* Assemble the body straight into the method info */
					new Assembler(classFile).assemble(methodBody.toString(), mi);
					classFile.setMaxStack(mi, maxStackDepth);
					emitLine(".end method");

				}

				/* Finish of the procedure declaration */
				expectToken(';');
			}
			else {
				/* Assume a function */
				parseFunction();
			}
		}
	}

	private void parseFunction()
		throws IOException, CompileError {
		/* Parse the function keyword */
		expectKeyword("function");

		/* The name of the function follows */
		expectToken(-3);

		String methodName;

		methodName = lexer.text;

		String param;

		String[][] localNames;

		param = "";
		localNames = new String[0][];

		/* Process any parameters */
		if (peekToken('(')) {
			/* params = types, localNames = array of name-type pairs */
			Object[] result;

			result = parseParameters();
			param = (String) (result[0]);
			localNames = (String[][]) result[1];
		}

		/* Parse the return type */
		expectToken(':');
		expectToken(-3);

		final String returnType;

		returnType = mapTypeName(lexer.text);

		/* Complete the rest of the statement */
		expectToken(';');

		String functionName;

		/* Build up the signature */
		functionName = methodName.toLowerCase() + "(" + param + ")" + returnType;

		if (acceptKeyword("forward")) {
			methodTable.registerMarker(functionName, true);
		}
		else if (acceptKeyword("static")) {
			String klass;
			String def;

			final boolean inClass;

			inClass = acceptKeyword("in");
			expectToken(-3);
			klass = resolveClass(lexer.text, inClass);
			def = "invokestatic " + klass + (inClass ?
				"/" + functionName :
				"(" + param + ")" + returnType);

			/* The method is really an alias to a static method */
			methodTable.registerCode(functionName, def);
		}
		else if (acceptKeyword("virtual")) {
			final String[] elements;
			final String klass;
			final boolean inClass;

			inClass = acceptKeyword("in");

			expectToken(-3);

			klass = resolveClass(lexer.text, inClass);

			final String[] argTypes;

			elements = ProcedureTable.parseParamTypes(param);
			// The receiver is dropped from the parameter list; virtual aliases therefore need at
			// least one parameter.
			if (elements.length == 0) {
				throw new CompileError("Нет параметра-получателя у функции " + methodName, lexer);
			}
			argTypes = new String[elements.length - 1];

			/* Skip the receiver type */
			System.arraycopy(elements, 1, argTypes, 0, elements.length - 1);

			/* The method is really an alias to a virtual method */
			methodTable.registerCode(functionName,
				"invokevirtual " +
				klass + (inClass ? "/" + methodName : "") + "(" +
				MemberRef.join("", argTypes) + ")" + returnType);

		}
		else {
			/* Start the method */
			emitLine(".method public static " + functionName);

			/* The maximum size it can ever get */
			maxStackDepth = stackDepth = 0;

			/* Add the code information for later use */
			int mi;

			final MethodInfo methodInfo;

			methodInfo = new MethodInfo(9,
				classFile.addConstant(new Utf8Constant(methodName.toLowerCase())),
				classFile.addConstant(new Utf8Constant("(" + param + ")" + returnType)),
				1, new ClassAttribute[]{new CodeAttribute(classFile.addConstant(new Utf8Constant("Code")))});
			mi = classFile.addMethod(methodInfo);

			/* Reset the buffer */
			methodBody.delete(0, methodBody.length());
			localFrame = new Routine(functionName, "invokestatic FW/" + functionName);

			/* Define the locals */
			for (int idx = 0; idx < localNames.length; idx += 1) {
				localFrame.addVariable(localNames[idx][0], localNames[idx][1]);

				/* And in a save place for printing */
				emitLine(".var " + idx + " = " + localNames[idx][0]);
			}

			/* Add this as an available procedure */
			methodTable.register(localFrame);

			/* The special local result to store the current result of the function */
			parseLocalVars();
			// "result" is defined after the parameters and declared locals. Its value is loaded
			// and returned at the end, so assigning to result sets the return value.
			localFrame.addVariable("result", returnType);
			emitLine(".var result");

			/* Parse the begin-end block of the function */
			parseBlock();

			/* Load result */
			emitLine(typeSuffix(returnType, true) + "load result");
			adjustStack(1);

			/* Do a typed return */
			emitLine(typeSuffix(returnType, true) + "return");
			adjustStack(-1);
			localFrame = null;

			/* Assemble the body straight into the method info */
			new Assembler(classFile).assemble(methodBody.toString(), mi);
			classFile.setMaxStack(mi, maxStackDepth);
			emitLine(".end method");
		}

		/* Finish of the procedure declaration */
		expectToken(';');
	}

	/*
	 * Returns an array of two elements: a string containing the parameter types and an array of
	 * name-type pairs
	 */
	private Object[] parseParameters()
		throws IOException, SyntaxError {
		/* A list of string[] name-type pairs */
		final Sequence localNames;

		localNames = new ObjectArrayList();

		/* Parse the parameter signature */
		final StringBuffer params;

		params = new StringBuffer();

		/* We are on a ( */
		expectToken('(');

		while (!peekToken(')')) {
			/* Parse a single parameter group */
			final String[] arr;

			// A group holds the names followed by their shared type code. For example, "a, b:
			// integer" gives {"a", "b", "I"}, and the signature gains "II".
			arr = parseParameterGroup();

			// Each name appends the type once, so the descriptor has one entry per parameter, in
			// declaration order.
			for (int ii = 0; ii < (arr.length - 1); ii += 1) {
				params.append(arr[arr.length - 1]);
				localNames.add(new String[]{
					arr[ii], arr[arr.length - 1]});
			}

			/* Chew off the semicolon between groups */
			if (!peekToken(')')) {
				expectToken(';');
			}

		}

		/* Finish parsing the parameters */
		expectToken(')');

		final String[][] localNames2;

		localNames2 = new String[localNames.size()][2];
		localNames.toArray(localNames2);

		return new Object[]{
			params.toString(), localNames2};
	}

	/* Parse several parameter names of the same type; the type code comes last */
	private String[] parseParameterGroup()
		throws IOException, SyntaxError {
		final Sequence names;

		names = new ObjectArrayList();

		while (true) {
			expectToken(-3);
			names.add(lexer.text.toLowerCase());

			if (!peekToken(':')) {
				expectToken(',');
			}

			if (acceptToken(':')) {
				break;
			}
		}

		/* The type of the group */
		expectToken(-3);
		names.add(mapTypeName(lexer.text));

		final String[] result;

		result = new String[names.size()];
		names.toArray(result);

		return result;
	}

	private void parseLocalVars()
		throws IOException, CompileError {
		Sequence names;
		names = new ObjectArrayList();

		/* Skip over no var section */
		if ((!isKeyword("var"))) {
			return;
		}

		/* Eat the var keyword */
		expectKeyword("var");

		/* Parse declarations up to the block */
		while (!isKeyword("begin")) {
			/* Eat any previously declared identifiers */
			names.clear();

			/* Loop through, parsing local variable declarations */
			do {
				/* Read off the optional comma */
				acceptToken(',');
				expectToken(-3);
				names.add(lexer.text.toLowerCase());
			} while (peekToken(','));

			/* All vars must be defined before we go further */
			expectToken(':');

			String typeName;

			if (acceptToken('(')) {
				int count;

				count = 0;
				typeName = newTempName();

				while (!acceptToken(')')) {
					final String identifier;

					expectToken(-3);
					identifier = lexer.text.toLowerCase();

					if (!peekToken(')')) {
						expectToken(',');
					}

					defineConstant(identifier, typeName, String.valueOf(count));
					count += 1;
				}
			}
			else {
				expectToken(-3);

				/* The type name */
				String type;
				type = lexer.text;

				if (type.equalsIgnoreCase("array")) {
					/* An array type */
					int arrayLength;

					expectToken('[');
					expectToken(-2);

					arrayLength = (int) lexer.number;
					expectToken(']');

					/* Parse the rest of the expression */
					expectKeyword("of");
					expectToken(-3);

					typeName = "[" + mapTypeName(lexer.text);

					for (Cursor it = names.iterator(); it.hasNext();) {
						final String v;

						v = (String) it.next();
						// Warn of multiple definition
						if (constants.get(v) != null) {
							throw new CompileError("Переопределение константы " + v, lexer);
						}

						if (variables.get(v) != null) {
							throw new CompileError("Переопределение глобальной переменной " +
								v, lexer);
						}

						/* Take this name and store it's size in the local frame */
						localFrame.addProcedure(v, new TypeDescriptor(typeName.substring(1), v, arrayLength));
					}
				}
				else {
					/* A "normal" type identifier */
					typeName = mapTypeName(type);
				}
			}

			for (Cursor it = names.iterator(); it.hasNext();) {
				final String identifier;

				identifier = (String) it.next();

				/* Warn of multiple definition */
				if (constants.get(identifier) != null) {
					throw new CompileError("Переопределение константы " + identifier, lexer);
				}

				if (variables.get(identifier) != null) {
					throw new CompileError("Переопределение глобальной переменной " +
						identifier, lexer);
				}

				/* Place this name in the symbol table */
				localFrame.addVariable(identifier, typeName);

				/* Declare this identifier in the output stream */
				emitLine(".var " + identifier);
			}

			/* The declaration ended with a semi-colon */
			expectToken(';');
		}
	}

	private boolean isSimpleType(String s) {
		/* Returns true iff the string names a limited size straight-mapped type */
		String t;

		t = mapTypeName(s);
		// Simple types are all single-character codes plus String.
		return t.equals("Ljava/lang/String;") || (t.length() == 1);
	}

	/**
	 * If the current token matches the keyword, return true and advance the parse.
	 *
	 * @param keyword
	 *            the keyword to match against
	 * @return true if the current token matched the specified keyword
	 */
	private boolean acceptKeyword(String keyword)
		throws IOException, SyntaxError {
		boolean matched;

		if (matched = isKeyword(keyword)) {
			expectKeyword(keyword);
		}

		return matched;
	}

	private boolean acceptToken(int type)
		throws IOException, SyntaxError {
		boolean matched;

		if (matched = peekToken(type)) {
			expectToken(type);
		}

		return matched;
	}

	/* Parse the case block */
	private void parseCase()
		throws IOException, CompileError {
		final String doneLabel;

		// Eat the keywords
		expectKeyword("case");

		/* Load the expression */
		final String selector;

		selector = parseRelation();

		/* Convert this into an integer */
		convertType(selector, "I");

		/* Load the following token */
		expectKeyword("of");

		doneLabel = newLabel();

		/* Loop */
		while (!acceptKeyword("end")) {
			final String label;

			label = newLabel();

			/* Check for an else block */
			if (!acceptKeyword("else")) {
				// The selector is duplicated for each arm, so a failed comparison still leaves it
				// on the stack for the next arm.
				emitLine("dup");
				adjustStack(1);

				/* Load the term */
				convertType(parseRelation(), "I");
				expectToken(':');

				/* Generate the conditional */
				emitLine("if_icmpne " + label);
				adjustStack(-2);
			}

			// The chosen arm pops the selector, so its statement (a break too) runs on the stack
			// the case started with; the next arm finds the selector again.
			emitLine("pop");
			adjustStack(-1);

			/* Recurse and parse the statement */
			parseStatement();
			expectToken(';');

			/* Make a label */
			emitLine("goto " + doneLabel);
			emitLine(label + ":");
			adjustStack(1);
		}

		/* No arm was chosen: drop the selector, then define the end label */
		emitLine("pop");
		adjustStack(-1);
		emitLine(doneLabel + ":");
	}

	/* Define a global constant */
	private void defineConstant(String identifier, String type, String value)
		throws CompileError {
		/* First, remap the identifier, case insensitive */
		final Object val;

		// The constant is stored before the duplicate check, so on a redefinition the new entry
		// has already replaced the old one when the error is thrown.
		val = constants.put(identifier.toLowerCase(),
			new TypedName(identifier.toLowerCase(), type, value));
		final Object prior;

		prior = variables.get(identifier);

		/* Warn of multiple definition(s) */
		if (val != null) {
			throw new CompileError("Переопределение константы " + identifier, lexer);
		}

		if (prior != null) {
			throw new CompileError("Переопределение переменной " + identifier);
		}
	}

	/**
	 * Generate code for an explicit type cast of the value on the top of the stack.
	 */
	private void coerceType(String s, String typeString)
		throws CompileError {
		if (s.equals(typeString)) {
			return;
		}
		else if (typeString.equals("Z")) {
			adjustStack(-1);

			final String l1;

			l1 = newLabel();
			// Casting to boolean maps any non-zero value to 1 and zero to 0.
			emitLine("ifne " + l1);
			emitLine("iconst_0");

			final String l2;

			l2 = newLabel();
			emitLine("goto " + l2);
			emitLine(l1 + ":");
			emitLine("iconst_1");

			emitLine(l2 + ":");
			adjustStack(1);
		}
		else if (typeString.equals("Ljava/lang/String;") && (!s.equals("Ljava/lang/String;"))) {
			/* Use the valueof method */
			emitLine("invokestatic java/lang/String/valueOf(" + s + ")" + "Ljava/lang/String;");
		}
		else if (s.equals("Ljava/lang/String;") && typeString.equals("C")) {
			/* Push a constant zero */
			emitLine("iconst_0");
			adjustStack(1);

			/* Call function */
			emitLine("invokevirtual java/lang/String/charAt(I)C");
		}
		else if (s.equals("Ljava/lang/String;")) {
			if (typeString.equals("F")) {
				emitLine("invokestatic java/lang/Float/parseFloat(Ljava/lang/String;)F");
			}
			else if (typeString.equals("I")) {
				emitLine("invokestatic java/lang/Integer/parseInt(Ljava/lang/String;)I");
			}
			else if (typeString.equals("S")) {
				emitLine("invokestatic java/lang/Short/parseShort(Ljava/lang/String;)S");
			}
			else if (typeString.equals("B")) {
				emitLine("invokestatic java/lang/Byte/parseByte(Ljava/lang/String;)B");
			}
		}
		else if (typeWidth(s) <= typeWidth(typeString) && !s.equals("I")) {
			return;
		}
		else {
			if (s.startsWith("L") || typeString.startsWith("L") ||
				s.startsWith("[") || typeString.startsWith("[")) {
				// A cast between two object types emits checkcast on the target class.
				if (s.startsWith("L") && typeString.startsWith("L")) {
					/* Convert down to an object */
					emitLine("checkcast " + typeString.substring(1, typeString.length() - 1));
				}
				else {
					throw new CompileError(s, typeString, lexer);
				}
			}
			else {
				/* Emit a primitive conversion instruction */
				emitLine(typeSuffix(s, true) + "2" + typeSuffix(typeString, false));
			}
		}
	}

	private void parseConstants()
		throws IOException, CompileError {
		if ((!acceptKeyword("const"))) {
			return;
		}

		/* Loop through, parsing constant declarations */
		while (true) {
			expectToken(-3);

			final String identifier;

			identifier = lexer.text.toLowerCase();

			if ("var".equals(identifier) || "procedure".equals(identifier) ||
				"function".equals(identifier) || "begin".equals(identifier)) {
				break;
			}

			expectToken('=');

			/* The value follows */
			String value;
			String type;

			if (acceptToken(-2)) {
				final double d;
				final int i;

				i = (int) (d = lexer.number);

				/* Keep whole numbers as integers */
				if (d == i) {
					value = String.valueOf(i);
					type = "I";
				}
				else {
					value = String.valueOf(d);
					type = "F";
				}

				/* String */
			}
			else if (acceptToken('\'')) {
				value = lexer.text;

				/* Char of length one */
				if (value.length() == 1) {
					/* Truncate */
					value = value.substring(0, 1);
					type = "C";
				}
				else {
					type = "Ljava/lang/String;";
				}

			}
			else if (acceptToken('#')) {
				/* Parse the number */
				expectToken(-2);

				type = "C";
				value = String.valueOf((char) ((int) lexer.number));
			}
			else {
				throw new CompileError("Неподходяший тип константы " +
					identifier, lexer);
			}

			/* Warn of multiple definition */
			defineConstant(identifier, type, value);

			/* The declaration ended with a semi-colon */
			expectToken(';');
		}

		/* So the var keyword can be read */
		lexer.advance();
	}

	/* Lookup a typed name for a constant */
	private TypedName lookupConstant(String identifier)
		throws CompileError {
		final TypedName typedName;

		/* Just lookup */
		if ((typedName = (TypedName) constants.get(identifier.toLowerCase())) == null) {
			throw new CompileError("Константа " + identifier + " не найдена", lexer);
		}

		return typedName;
	}

	private void parseTypes()
		throws IOException, CompileError {
		String value;

		if ((!acceptKeyword("type"))) {
			return;
		}

		/* Loop through, parsing type declarations */
		while (true) {
			expectToken(-3);
			value = lexer.text;

			if (value.equals("procedure") || value.equals("const") || value.equals("var") ||
				value.equals("function") || value.equals("begin")) {
				break;
			}

			expectToken('=');

			/* Parse the rest of the expression, mapping as required */
			final String identifier;

			identifier = value;
			value = parseType(identifier);

			/* Place this name in the symbol table, lowercased as mapTypeName looks it up */
			typeAliases.put(identifier.toLowerCase(), value);

			/* The declaration ended with a semi-colon */
			expectToken(';');
		}

		/* So the next keyword can be read */
		lexer.advance();
	}

	/**
	 * Load a variable or record field
	 *
	 * @param identifier
	 *            the key
	 * @return its type
	 * @throws CompileError
	 */
	private String loadVariable(String identifier)
		throws CompileError {
		String typeString = (String) variables.get(identifier);
		boolean isLocal = false;

		// A local lookup is tried only when no global matches, so a global hides a local of the
		// same name.
		if (typeString == null && localFrame != null && localFrame.hasVariable(identifier)) {
			/* A local (function-scoped) variable */
			typeString = localFrame.getVariable(identifier);
			isLocal = true;
		}
		else if (typeString == null && identifier.indexOf('.') > 0) {
			if ((typeString = (String) variables.get(beforeDot(identifier))) == null) {
				throw new CompileError("Переменная " + identifier + " не найдена", lexer);
			}

			/* A field of a record type */
			final SymbolTable st;
			final String fieldName;
			String fieldType;

			fieldName = afterDot(identifier);
			st = (SymbolTable) records.get(typeString.toLowerCase());
			fieldType = st.lookup(fieldName);

			// The record reference goes on the stack first, and getfield replaces it with the
			// field value.
			loadVariable(beforeDot(identifier));
			emitLine("getfield " + st.getName() + "/" + fieldName + " " + fieldType);
			return fieldType;
		}

		if (typeString == null) {
			throw new CompileError("Переменная " + identifier + " не найдена", lexer);
		}

		/* Common code to load the value onto the stack */
		if (isLocal) {
			// Locals are addressed by name in the listing; the ".var" lines emitted at method
			// start give those names.
			emitLine(typeSuffix(typeString, true) + "load " + identifier);
		}
		else {
			/* Load from the global module */
			emitLine("getstatic FW/" + identifier + " " + typeString);
		}

		adjustStack(1);
		return typeString;
	}

	/**
	 * Store the value on the top of the stack into a variable or record field
	 *
	 * @param identifier
	 *            the key
	 * @throws CompileError
	 */
	private void storeVariable(String identifier)
		throws CompileError {
		String typeString = (String) variables.get(identifier);
		boolean isLocal = false;

		if (typeString == null && localFrame != null && localFrame.hasVariable(identifier)) {
			/* A local (function-scoped) variable */
			typeString = localFrame.getVariable(identifier);
			isLocal = true;
		}
		else if (typeString == null && identifier.indexOf('.') > 0) {
			if ((typeString = (String) variables.get(beforeDot(identifier))) == null) {
				throw new CompileError("Переменная " + identifier + " не найдена", lexer);
			}

			/* A field of a record type */
			final SymbolTable st;
			final String fieldName;
			final String fieldType;

			fieldName = afterDot(identifier);
			st = (SymbolTable) records.get(typeString.toLowerCase());
			fieldType = st.lookup(fieldName);

			loadVariable(beforeDot(identifier));
			// The record reference is loaded above the value, so the swap puts the value on top,
			// which is the order putfield needs. putfield then pops both.
			emitLine("swap");
			adjustStack(-2);
			adjustStack(2);
			emitLine("putfield " + st.getName() + "/" + fieldName + " " + fieldType);
			adjustStack(-2);
			return;
		}

		if (typeString == null) {
			throw new CompileError("Переменная " + identifier + " не найдена", lexer);
		}

		/* Common code to store the value from the stack */
		if (isLocal) {
			emitLine(typeSuffix(typeString, true) + "store " + identifier);
		}
		else {
			/* Store into the global module; an enumerated type is a plain int field */
			emitLine("putstatic FW/" + identifier + " " + (typeString.startsWith("I") ? "I" : typeString));
		}

		adjustStack(-1);
	}

	private void parseImports()
		throws IOException, CompileError {
		if ((!acceptKeyword("uses"))) {
			return;
		}

		/* Add dependancies */
		while (peekToken(-3)) {
			expectToken(-3);

			/* The name of the library */
			final String fileName;
			final String libName;

			libName = lexer.text;
			// Library "X" is read from libraryPath + "Lib_X.class", and its methods are invoked on
			// class Lib_X.
			fileName = libraryPath + "Lib_" + libName + ".class";

			/* Load and verify the existance of the file */
			final FileNode libraryFile;

			if (!(libraryFile = FileNode.open(fileName)).exists()) {
				throw new CompileError("Библиотека " + libName +
					"(имя файла Lib_" + libName +
					".class) не найдена");
			}

			/* Load in this file */
			final ClassFile libraryClassFile;

			final DataInputStream libraryStream;

			libraryClassFile = new ClassFile();
			libraryClassFile.read(libraryStream = libraryFile.openDataInputStream());
			libraryStream.close();
			libraryFile.close();

			/* Add all the methods from the file */
			for (int idx = 0; idx < libraryClassFile.getMethodCount(); idx += 1) {
				String methodDesc;
				String methodDescriptor;

				methodDescriptor = libraryClassFile.getMethodName(idx)
					+ libraryClassFile.getMethodDescriptor(idx);
				methodDesc = methodDescriptor.replace('.', '/');

				/* Register this description */
				methodTable.registerCode(libName + "." + methodDesc,
					"invokestatic Lib_" + libName + "/" + methodDesc);
			}

			/* A semicolon ends the list */
			if (acceptToken(';')) {
				return;
			}

			expectToken(',');
		}
	}

	/**
	 * The peak of the running depth becomes the method's max_stack. A negative depth means a push
	 * and pop are out of step, so it is an error.
	 */
	private void adjustStack(int offset)
		throws CompileError {
		System.out.println("Add offset " + offset + " to stack = " + stackDepth + ", maxstack = " +
			maxStackDepth);
		stackDepth += offset;

		if (stackDepth > maxStackDepth) {
			maxStackDepth = stackDepth;
		}

		/* Check for underflow */
		if (stackDepth < 0) {
			throw new CompileError("Размер стека <0");
		}
	}

	private String resolveClass(String klass, boolean inClass)
		throws CompileError {
		String m, r;

		m = "";

		if (!inClass) {
			final int lastDot;

			/* Split off the method name */
			if ((lastDot = klass.lastIndexOf('.')) < 0) {
				throw new SyntaxError("Класс.имя_функции", klass, lexer);
			}

			m = klass.substring(lastDot + 1);
			klass = klass.substring(0, lastDot);
		}

		/* This should map to an object */
		if ((r = mapTypeName(klass)).startsWith("L")) {
			/* Strip */
			r = r.substring(1, r.length() - 1);

			// M and FW are the compiler's own runtime classes, so they skip the Class.forName
			// check below.
			if (r.equals("M") || r.equals("FW")) {
				return inClass ? r : r + "/" + m;
			}
		}
		else {
			throw new SyntaxError("Объект", klass, lexer);
		}

		try {
			// The class must be loadable by the compiler's own JVM, otherwise the declaration is
			// rejected.
			Class.forName(r.replace('/', '.'));
		}
		catch (ClassNotFoundException e) {
			/* Not a valid class declaration */
			throw new CompileError("Класс " + r + " не найден", lexer);
		}

		return inClass ? r : r + "/" + m;
	}

	/* Load libraries, and create a list of member functions */
	private void loadLibraries()
		throws IOException, CompileError {
		final FunctionAliases aliases;

		/* Load aliases */
		aliases = new FunctionAliases();
		aliases.load(new ResourceReader("/functions.short"));

		/* Load the Methods file */
		final ClassFile methodsFile;

		methodsFile = new ClassFile();
		methodsFile.read(new DataInputStream(new ResourceInputStream("/M")));

		for (int i = 0; i < methodsFile.getMethodCount(); i += 1) {
			final String originalForm;
			final String internalForm;

			originalForm = methodsFile.getMethodName(i) + methodsFile.getMethodDescriptor(i);
			internalForm = originalForm.replace('.', '/');

			/* Ok, register it into the method table for use later */
			if (internalForm.startsWith("_")) {
				String canonicalName, canonicalArguments;

				/* Register class-less call */
				methodTable.registerCode(internalForm.substring(1), "invokestatic M/" + internalForm);

				/* Check for an alias */
				canonicalName = internalForm.substring(1, internalForm.indexOf('(')).toLowerCase();
				canonicalArguments = internalForm.substring(internalForm.indexOf('('));

				if (aliases.hasAlias(canonicalName)) {
					/* Register the alias */
					methodTable.registerCode(
						aliases.getAlias(canonicalName) + canonicalArguments,
						"invokestatic M/" + internalForm);
				}

				System.out.println("Adding function " + internalForm);
			}
		}

		/* Font constants */
		defineConstant("FONT_FACE_SYSTEM", "I", String.valueOf(0));
		defineConstant("FONT_FACE_MONOSPACE", "I", String.valueOf(32));
		defineConstant("FONT_FACE_PROPORTIONAL", "I", String.valueOf(64));

		defineConstant("FONT_STYLE_PLAIN", "I", String.valueOf(0));
		defineConstant("FONT_STYLE_BOLD", "I", String.valueOf(1));
		defineConstant("FONT_STYLE_ITALIC", "I", String.valueOf(2));
		defineConstant("FONT_STYLE_UNDERLINED", "I", String.valueOf(4));

		defineConstant("FONT_SIZE_SMALL", "I", String.valueOf(8));
		defineConstant("FONT_SIZE_MEDIUM", "I", String.valueOf(0));
		defineConstant("FONT_SIZE_LARGE", "I", String.valueOf(16));

		defineGameConstants();

		defineConstant("PI", "F", String.valueOf(Math.PI));

		/* Text field constraints */
		defineConstant("TF_ANY", "I", String.valueOf(0));
		defineConstant("TF_EMAIL", "I", String.valueOf(1));
		defineConstant("TF_NUMERIC", "I", String.valueOf(2));
		defineConstant("TF_PHONENUMBER", "I", String.valueOf(3));
		defineConstant("TF_URL", "I", String.valueOf(4));
		defineConstant("TF_PASSWORD", "I", String.valueOf(0x10000));

		/* Command types */
		defineConstant("CM_SCREEN", "I", String.valueOf(1));
		defineConstant("CM_BACK", "I", String.valueOf(2));
		defineConstant("CM_CANCEL", "I", String.valueOf(3));
		defineConstant("CM_OK", "I", String.valueOf(4));
		defineConstant("CM_HELP", "I", String.valueOf(5));
		defineConstant("CM_EXIT", "I", String.valueOf(7));
		defineConstant("CM_ITEM", "I", String.valueOf(8));
		defineConstant("CM_STOP", "I", String.valueOf(6));

		/* Choice group types */
		defineConstant("CH_EXCLUSIVE", "I", String.valueOf(1));
		defineConstant("CH_MULTIPLE", "I", String.valueOf(2));
		defineConstant("CH_IMPLICIT", "I", String.valueOf(3));

		/* Alert types */
		defineConstant("ALERT_INFO", "I", "0");
		defineConstant("ALERT_WARNING", "I", "1");
		defineConstant("ALERT_ERROR", "I", "2");
		defineConstant("ALERT_ALARM", "I", "3");
		defineConstant("ALERT_CONFIRMATION", "I", "4");
	}

	private String parseHexLiteral(String id)
		throws CompileError {
		try {
			/* Create a number */
			pushInt(Integer.parseInt(id.substring(1), 16));
			return "I";
		}
		catch (NumberFormatException e) {
			throw new CompileError(id + " не является числом в шестнадцатиричной системе", lexer);
		}
	}

	/* Escape a new line in a string properly */
	private static String escapeString(String value) {
		StringBuffer buf;

		buf = new StringBuffer();

		for (int idx = 0; idx < value.length(); idx += 1) {
			final char c;

			/* Handle various cases */
			if (((c = value.charAt(idx)) == '\n') || (c == '\r')) {
				buf.append("\\n");
			}
			else {
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/**
	 * Parse a new record
	 *
	 * @param name
	 *            Name of the record
	 * @return Pascal type of the record
	 */
	private String parseRecord(String name)
		throws IOException, CompileError {
		final SymbolTable symbolTable;
		final ClassFile classFile;
		final DataInputStream stream;
		final Sequence ids;
		final String recordName;

		recordName = name.toLowerCase();

		/* Create a symbol table for this record */
		symbolTable = new SymbolTable(recordName);
		ids = new ObjectArrayList();

		/* Add the boilerplate for this record */
		stream = new DataInputStream(new ResourceInputStream("/record"));

		classFile = new ClassFile();
		classFile.read(stream);
		// Each record is its own class, named after the lowercased record name.
		classFile.setThisClassName(recordName);

		stream.close();

		/* Parse all the fields */
		while (!acceptKeyword("end")) {
			/* Eat any previously declared identifiers */
			ids.clear();

			/* Read in the field names */
			do {
				/* Read off the optional comma */
				acceptToken(',');
				expectToken(-3);
				ids.add(lexer.text.toLowerCase());
			} while (peekToken(','));

			/* All vars must be defined before we go further */
			expectToken(':');

			final String fieldType;

			/* Parse the rest of the expression */
			fieldType = parseType(null);

			/* The declaration ended with a semi-colon */
			expectToken(';');

			for (Cursor it = ids.iterator(); it.hasNext();) {
				final String value;

				value = (String) it.next();

				/* Place this name in the symbol table */
				symbolTable.declare(value, fieldType);

				/* Declare this identifier in the record class */
				classFile.addField(new FieldInfo(1,
					classFile.addConstant(new Utf8Constant(value)),
					classFile.addConstant(new Utf8Constant(fieldType)),
					0, new ClassAttribute[]{}));
			}
		}

		/* Register the record type */
		records.put("l" + recordName + ";", symbolTable);

		// The alias lets later declarations use the record name as a type.
		typeAliases.put(recordName, "L" + recordName + ";");

		final FileNode node;

		/* Delete and recreate the class file of the record */
		if ((node = FileNode.openChild(classPath, recordName + ".class")).exists()) {
			node.delete();
		}

		node.create();
		final DataOutputStream recordStream;

		classFile.write(recordStream = node.openDataOutputStream());
		recordStream.close();
		node.close();

		System.out.println("Record " + recordName + " added");
		return "L" + recordName + ";";
	}

	public final Vector getExports() {
		return exports;
	}
}
