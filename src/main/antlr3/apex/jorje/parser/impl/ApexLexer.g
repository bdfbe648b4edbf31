/*
 * The Apex lexer. Token numbers come from the hand-written vocabulary imports/ApexLexer.tokens,
 * because BaseApexParser and DateTimeToken hard-code some of them.
 *
 * The input is a CaseInsensitiveReaderStream, whose LA() folds A-Z to lower case while token text
 * keeps the source's case: keywords and letters are written in lower case here. Words that Apex
 * uses only in some places (get, set, with, sharing, trigger, select, ...) are plain IDENTs, which
 * the parser recognizes by their text. White space and comments go to the hidden channel.
 */
lexer grammar ApexLexer;

options {
    superClass = BaseApexLexer;
    tokenVocab = ApexLexer;
}

@header {
package apex.jorje.parser.impl;

import apex.jorje.data.errors.LexicalError;
}

ABSTRACT : 'abstract';
BREAK : 'break';
CATCH : 'catch';
CLASS : 'class';
CONTINUE : 'continue';
DELETE : 'delete';
DO : 'do';
ELSE : 'else';
ENUM : 'enum';
EXTENDS : 'extends';
FALSE : 'false';
FINAL : 'final';
FINALLY : 'finally';
FOR : 'for';
GLOBAL : 'global';
IF : 'if';
IMPLEMENTS : 'implements';
INSERT : 'insert';
INSTANCEOF : 'instanceof';
INTERFACE : 'interface';
MERGE : 'merge';
NEW : 'new';
NULL : 'null';
OVERRIDE : 'override';
PRIVATE : 'private';
PROTECTED : 'protected';
PUBLIC : 'public';
RETURN : 'return';
STATIC : 'static';
SUPER : 'super';
SWITCH : 'switch';
TESTMETHOD : 'testmethod';
THIS : 'this';
THROW : 'throw';
TRANSIENT : 'transient';
TRUE : 'true';
TRY : 'try';
UNDELETE : 'undelete';
UPDATE : 'update';
UPSERT : 'upsert';
VIRTUAL : 'virtual';
WEBSERVICE : 'webservice';
WHILE : 'while';

LESS_GREATER : '<>';
AND_EQUALS : '&=';
AT : '@';
BIT_AND : '&';
BIT_OR : '|';
CARET : '^';
XOR_EQUALS : '^=';
COLON : ':';
COMMA : ',';
DIVIDE : '/';
DIVIDE_EQUALS : '/=';
DOT : '.';
SAFE_DOT : '?.';
EQUALS : '=';
DOUBLE_EQUALS : '==';
TRIPLE_EQUALS : '===';
MAP_ARROW : '=>';
NOT : '!';
NOT_EQUALS : '!=';
NOT_TRIPLE_EQUALS : '!==';
LOGICAL_AND : '&&';
LOGICAL_OR : '||';
OR_EQUALS : '|=';
// '>' is never joined with another '>' here, so that List<List<X>> closes; the parser builds
// >>, >>> and their assignments from adjacent tokens.
GREATER_THAN : '>';
GREATER_THAN_EQUALS : '>=';
LESS_THAN : '<';
LESS_THAN_EQUALS : '<=';
LEFT_SHIFT : '<<';
LEFT_SHIFT_EQUALS : '<<=';
MINUS : '-';
MINUS_EQUALS : '-=';
MINUS_MINUS : '--';
PLUS : '+';
PLUS_EQUALS : '+=';
PLUS_PLUS : '++';
TIMES : '*';
TIMES_EQUALS : '*=';
TILDE : '~';
QUESTION : '?';
NULL_COALESCE : '??';
LPAREN : '(';
RPAREN : ')';
LSQUARE : '[';
RSQUARE : ']';
LCURLY : '{';
RCURLY : '}';
SEMICOLON : ';';

IDENT : ('a'..'z' | '_') ('a'..'z' | '0'..'9' | '_')*;

// 1 is an INTEGER_LITERAL, 1L a LONG_LITERAL, 1D and 1.5D DOUBLE_LITERALs, 1.5 a DECIMAL_LITERAL.
INTEGER_LITERAL
    : DIGIT+
      ( 'l' { $type = LONG_LITERAL; }
      | 'd' { $type = DOUBLE_LITERAL; }
      | ('.' DIGIT) => '.' DIGIT+ ('d' { $type = DOUBLE_LITERAL; } | { $type = DECIMAL_LITERAL; })
      )?
    ;

// 2024-02-29 and 2024-02-29T10:15:30Z, emitted as DateTimeTokens holding their value.
DATE_LITERAL
    : DIGIT DIGIT DIGIT DIGIT '-' DIGIT DIGIT '-' DIGIT DIGIT
      ( ('t' DIGIT) => 't' TIME_PART { $type = DATETIME_LITERAL; emitTemporal(Lexing.DATE_TIME); }
      | { emitTemporal(Lexing.DATE); }
      )
    ;

TIME_LITERAL : TIME_PART { emitTemporal(Lexing.TIME); };

fragment TIME_PART
    : DIGIT DIGIT ':' DIGIT DIGIT ':' DIGIT DIGIT ('.' DIGIT+)? ('z' | ('+' | '-') DIGIT DIGIT ':'? DIGIT DIGIT)?
    ;

fragment DIGIT : '0'..'9';

// The token text is the content between the quotes, escapes left as written.
STRING_LITERAL
    : '\'' ('\\' . | ~('\\' | '\'' | '\r' | '\n'))*
      ( '\'' { setText(getText().substring(1, getText().length() - 1)); }
      | { report(LexicalError._UnterminatedString(createCurrentLoc())); setText(getText().substring(1)); }
      )
    ;

WS : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; };

LINE_COMMENT : '//' ~('\r' | '\n')* { $channel = HIDDEN; };

BLOCK_COMMENT : '/*' { blockComment(); $channel = HIDDEN; };
