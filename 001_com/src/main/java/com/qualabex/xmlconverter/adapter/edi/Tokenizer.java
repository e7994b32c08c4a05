package com.qualabex.xmlconverter.adapter.edi;

import com.qualabex.xmlconverter.exception.ConverterException;

/**
 * A Tokenizer cuts the raw text of a segment into tokens and hands them, one by
 * one, to a {@link TokenReceiver}. Each dialect supplies one through
 * {@link Dialect#createEDITokenizer(EDI)}.
 */
public interface Tokenizer {

    /**
     * Creates the tokens for the data of the segment and passes them to the receiver. Tokenizing
     * stops early when the receiver answers false.
     *
     * @param sg       the segment whose buffer is tokenized
     * @param receiver the receiver of the tokens
     * @throws ConverterException to end tokenizing with an error
     */
    void tokenize(Segment sg, TokenReceiver receiver) throws ConverterException;
}
