/*
 * Hands out one shared, lazily created instance each of the spreadsheet exporter, the Word
 * exporter and the importer. It uses a synchronized singleton, so every caller gets the same
 * objects.
 */
package com.norvevo.excp.core.impl;

import com.norvevo.excp.core.impl.exp.ExportExeclImpl;
import com.norvevo.excp.core.impl.exp.ExportWordImpl;
import com.norvevo.excp.core.impl.imp.ImportExeclImpl;
import com.norvevo.excp.core.manager.ExportExecl;
import com.norvevo.excp.core.manager.ImportExecl;

public class LoadManager {
	
	
	
	private ExportExecl exp;
	
	private ImportExecl imp;
	
	/**
	 * Holds the Word exporter, typed as ExportExecl because ExportWordImpl implements that
	 * interface.
	 */
	private ExportExecl expWord;
	
	private static LoadManager instance;
	
	private LoadManager(){}
	
	public static synchronized LoadManager getInstance(){
		
		if(null == instance){
			instance = new LoadManager();
		}
		return instance;
		
	}
	
	
	
	public synchronized ExportExecl getExp(){
		
		if(null == exp){
			exp = new ExportExeclImpl();
		}
		
		return exp;
		
	}
	
	public synchronized ImportExecl getImp(){
		
		if(null == imp){
			imp = new ImportExeclImpl();
		}
		return imp;
		
	}
	
	public synchronized ExportExecl getExpWord(){
		
		if(null == expWord){
			expWord = new ExportWordImpl();
		}
		return expWord;
	}
	
	

}
