/*
 * Turns a collection URI into an iterator of document URI strings, one for each file found in a
 * local directory or a zip or jar archive. resolve reads the scheme and strips any query, and
 * CollectionOptions.parseQuery turns that query into a filename pattern, a recursion flag and an
 * optional sort comparator. The matching iterator then lists entries using those options.
 * Converter and adapter URIs are split at their first '?', and the remainder is resolved
 * recursively. Each result is prefixed with the converter part. Schemes other than file, zip and
 * jar get null from resolve.
 */
package com.qualabex.xquery;

import com.qualabex.xquery.util.ArrayIterator;
import com.qualabex.xquery.util.ClosableResource;
import com.qualabex.xquery.util.EmptyIterator;
import com.qualabex.xquery.util.FastStringBuffer;
import com.qualabex.xquery.util.UnsynchronizedStack;
import com.qualabex.xquery.util.XQueryException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;

public class CollectionURIResolverImpl implements CollectionURIResolver{

	/**
	 * Shared instance; the constructor is private and no instance fields exist, so one object
	 * serves all callers.
	 */
	public static final CollectionURIResolverImpl Singleton = new CollectionURIResolverImpl();
	
	private CollectionURIResolverImpl(){}
	
	/**
	 * Returns an empty iterator for a null href and null for schemes it does not handle. A file
	 * URI that is not a directory, or a bad query option, raises a TransformerException.
	 */
	public Iterator resolve(String href, String base)throws TransformerException{
		try{
			if(href==null){ return EmptyIterator.Instance; }
			URI uri = URIResolverImpl.toURI(href, base);
			assert(uri!=null);
			String scheme = uri.getScheme();
			final boolean isConveter= (scheme!=null && ( "converter".equals(scheme) || "adapter".equals(scheme) ));
			if( isConveter ){
				int hrefLen = href.length();
				int qIx = href.indexOf('?');
				if( qIx!=-1 && qIx!=(hrefLen-1) ){
					String baseUriConverter = href.substring(0, qIx+1);
					href = href.substring(qIx+1);
					Iterator iter = resolve(href, base);
					if( iter!=null ){
						iter = new ConverterIterator(baseUriConverter, iter);
					}
					return iter;
				}else{
					return null;
				}
			}			
			
			
			final boolean isFile= (scheme!=null && "file".equals(scheme) );
			
			final boolean isZip = (scheme!=null && ( "zip".equals(scheme) || "jar".equals(scheme) ));
			if( isZip ){
				// "zip:" and "jar:" are both four characters, so this one cut strips either scheme
				// before the rest is resolved against base.
				uri = URIResolverImpl.toURI(href.substring("zip:".length()), base);
				href = uri.toString();
				try{
					new URL(href);
				}catch(MalformedURLException e){
					// 파일로 interpret한다: (예: C:\a.zip)
					uri = new File(href).toURI();
				}
			}
			
			
			
			
			if( !isFile && !isZip ){
				return null;  //다른 resolver에게 job넘겨...ㅡㅡ;
			}


			String query = uri.getQuery();
			// The query carries the collection options and must be cut off before the path is
			// turned into a File or an archive location.
			if( query!=null ){
				int q = href.indexOf('?');
				href = href.substring(0, q);
				uri = URIResolverImpl.toURI(href, base);;
			}

			//======== options
			CollectionOptions options = CollectionOptions.parseQuery(query, isFile ? new FileComparatorFactory() : (isZip ? new ZipEntryComparatorFactory() :null) );
			// The isZip branch has already made sure that exactly one of isFile and isZip is true
			// here.
			if(isFile){
				File file = new File(uri);
				if( !file.isDirectory() ){
					String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0001", new Object[]{uri.toString()});
					throw new TransformerException(msg);
				}
				return new DirectoryIterator(file, options);
			}else{
				assert(isZip);
				return new ZipFileIterator(uri, options);
			}
		}catch(URISyntaxException e){
			throw new TransformerException(e);
		}
	}
	
	/**
	 * Keeps a one-element lookahead over _next, so hasNext can be called any number of times
	 * without consuming anything. A null from _next marks the end, which means subclasses can
	 * never yield null as an element.
	 */
	public static abstract class AbstractCollectionIterator implements Iterator{
		protected final CollectionOptions options;
		private Object next;//=null
		
		protected AbstractCollectionIterator(CollectionOptions options){
			this.options = options;
		}
		
		public final boolean hasNext(){
			if( next==null ){
				next = _next();
			}
			return (next!=null);
		}
		
		public final Object next(){
			// next() without a prior hasNext() fetches the element itself. After the end it throws
			// instead of returning null.
			if( next==null ){
				next = _next();
				if( next==null ){
					throw new NoSuchElementException();
				}
			}
			Object ret = next;
			// Clears the lookahead so the following call pulls a fresh element.
			next = null;
			return ret;
		}
		
		public final void remove(){
			throw new UnsupportedOperationException();
		}
		
		/**
		 * @return 다음 녀석을 가져온다.
		 */
		protected abstract Object _next(); 
	}
	

	/**
	 * Walks a directory depth-first and yields only regular files as URI strings; directories are
	 * never returned. With recursion on, the stack holds the partly consumed iterators of the
	 * ancestor directories.
	 */
	private static class DirectoryIterator extends AbstractCollectionIterator{
		private Iterator fileIterator;
		private UnsynchronizedStack /* of Iterator */ fileIteratorStack;
		
		public DirectoryIterator(File directory, CollectionOptions options){
			super(options);
			if( options.recurse ){
				fileIteratorStack = new UnsynchronizedStack();
			}
			fileIterator = iterate(directory);
		}
		
		/**
		 * Loops until a file turns up or every level is exhausted. A subdirectory replaces the
		 * current iterator, and an exhausted level resumes the parent popped from the stack.
		 * Without recursion, subdirectories are skipped.
		 */
		protected Object _next()  {
			File file= null;
			while( true ){
				if( fileIterator.hasNext() ){
					File tmp = (File)fileIterator.next();
					if( tmp.isDirectory() ){
						if( options.recurse ){
							fileIteratorStack.push( fileIterator );  //Parent들 나중에 처리되도록 하기 위해서
							fileIterator = iterate(tmp);
						}
					}else{
						file = tmp;
						break;
					}
				}else if( options.recurse ){
					if( !fileIteratorStack.empty() ){
						fileIterator = (Iterator)fileIteratorStack.pop();
					}else{
						break;
					}
				}else{
					break;
				}
			}
			return (file==null) ? null : (file.toURI().toString());
		}

		/**
		 * Sorting is applied per directory, so with recursion the order is sorted within each
		 * directory level and not across the whole tree.
		 */
		private Iterator iterate(File directory){
			assert( (directory!=null && directory.isDirectory()) );
			File[] files = null;
			if( options.regex ==null ){
				files = directory.listFiles();
			}else{
				files = directory.listFiles( new RegexFileFilter(options.regex, options.recurse) );
			}
			assert(files!=null);
			if( options.sortComparator!=null ){
				Arrays.sort(files, options.sortComparator);
			}
			return new ArrayIterator(files);
		}
		
		/**
		 * Directories pass only when recursion is on, so the walk can still descend into folders
		 * whose names do not match the pattern. Files are tested by bare name against the whole
		 * pattern.
		 */
		private static class RegexFileFilter implements FileFilter{
			private final Matcher matcher;
			private final boolean acceptDirectory;
			
			public RegexFileFilter(String regex, boolean acceptDirectory){
				assert(regex!=null);
				matcher = Pattern.compile(regex).matcher("");
				this.acceptDirectory = acceptDirectory;
			}
			
			public boolean accept(File pathname) {
				if( pathname.isDirectory() ){
					return acceptDirectory;
				}else{
					// One Matcher is reset for each name, so a filter must not be shared across
					// threads.
					return matcher.reset(pathname.getName()).matches();
				}
			}
			
		}
	}
	
	/**
	 * Reads an archive's entry list once at construction and keeps the resulting URI strings. It
	 * holds the open ZipFile until close() is called.
	 */
	private static class ZipFileIterator extends AbstractCollectionIterator implements ClosableResource{
		protected ZipFile zipFile;
		private final String baseUriZipEntry;
		
		private Iterator iterator;
		/**
		 * The URI may name a sub-directory after '!', for example "file:/d/a.zip!/docs". That
		 * example yields the archive "file:/d/a.zip", the sub-path "docs", and the entry base
		 * "jar:file:/d/a.zip!/".
		 */
		protected ZipFileIterator(URI uri, CollectionOptions options) throws TransformerException{
			super(options);
			assert( uri!=null );
			boolean constructed = false;
			try{
				String s = uri.toString();
				
				//========
				int sepIx = s.indexOf('!');
				String zipSubDirectoryPath = null;
				if( sepIx!=-1 ){
					zipSubDirectoryPath = s.substring(sepIx+1);
					if( zipSubDirectoryPath.length()!=0
						&&	zipSubDirectoryPath.charAt(0)=='/'
					){
						zipSubDirectoryPath = zipSubDirectoryPath.substring(1);
					}
					if( zipSubDirectoryPath.length()==0 ){
						zipSubDirectoryPath = null;
					}
					s = s.substring(0,sepIx);
				}
								
				baseUriZipEntry = "jar:"+s+"!/";
				URL url = new URL(baseUriZipEntry);
				JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
				// With caching off, the JarFile obtained here is not shared through the URL cache,
				// so this iterator can close it without affecting other users.
				jarConnection.setUseCaches(false);
				zipFile = jarConnection.getJarFile();
				
				if( zipSubDirectoryPath==null ){
					zipSubDirectoryPath = "";
				}else{
					ZipEntry zipSubDirectory = zipFile.getEntry(zipSubDirectoryPath);
					if( zipSubDirectory==null ){
						String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0005", new Object[]{zipSubDirectoryPath, zipFile.getName() });
						throw new TransformerException(msg);
					}
					if( !zipSubDirectory.isDirectory() ){
						String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0006", new Object[]{zipSubDirectoryPath, zipFile.getName() });
						throw new TransformerException(msg);
					}
					// The directory entry's own name ends in '/', as in "docs/". This keeps the
					// prefix test below from matching a sibling such as "docsX/a.xml".
					zipSubDirectoryPath = zipSubDirectory.getName(); //--> add '/'
				}
				final int zipSubDirectoryPathLength = zipSubDirectoryPath.length();
				//========
	
				final Matcher matcher;
				if( options.regex ==null ){
					matcher = null;
				}else{
					matcher = Pattern.compile(options.regex).matcher("");
				}
				
				// With no pattern, full recursion, no sort and no sub-directory, every
				// non-directory entry is wanted, so the name checks are skipped.
				final boolean noFiltering = ( options.regex ==null 
					&& options.recurse 
					&& options.sortComparator==null
					&& uri.toString().indexOf('!')==-1
				);
				List entries = new ArrayList();
				Enumeration zipEntries = zipFile.entries();
				while( zipEntries.hasMoreElements() ){
					ZipEntry entry = (ZipEntry)zipEntries.nextElement();
					if( entry.isDirectory() ){ continue; }
					String name = null;
					
					if( !noFiltering ){
						name = entry.getName();
						if( !name.startsWith(zipSubDirectoryPath) ){
							continue;
						}
	
						// The last '/' position is needed only for the depth test or the pattern.
						// The sentinel is used when neither applies.
						int lastDirectorySepIx = ( options.recurse && matcher==null ) ? Integer.MIN_VALUE : name.lastIndexOf('/');
						// Example with sub-path "docs/" of length 5: "docs/a.xml" has its last '/'
						// at 4 and is kept, while "docs/x/b.xml" has it at 6 and is skipped as
						// deeper.
						if( !options.recurse 
								&& lastDirectorySepIx > zipSubDirectoryPathLength /* 이러면 Recurse를 피할수 있음.*/ 
						){
							continue;
						}
						if( matcher!=null ){
							// The pattern is matched against the file name alone, so
							// "docs/x/a.xml" is tested as "a.xml".
							String fileName = name.substring(lastDirectorySepIx+1); // W/O '/'
							if( !matcher.reset(fileName).matches() ){
								continue;
							}
						}
					}//if(!noFiltering)
					entries.add( entry );
				}//while
				// Sorting happens while the list still holds ZipEntry objects, which is why the
				// zip comparators cast to ZipEntry.
				if( options.sortComparator!=null ){
					Collections.sort(entries, options.sortComparator);
				}
								
				//ZipEntry 객체가 아니라 URI로 바꿔줘야
				ListIterator li = entries.listIterator();
				while( li.hasNext() ){
					ZipEntry entry = (ZipEntry)li.next();
					// Example: entry "docs/a.xml" becomes "jar:file:/d/a.zip!/docs/a.xml", with
					// the entry name URL-encoded.
					li.set( baseUriZipEntry + URIResolverImpl.urlPathEncode(entry.getName()) );
				}//while
				
				iterator = entries.isEmpty() 
					? (Iterator)EmptyIterator.Instance 
					: entries.iterator()
				;
				constructed = true;
				//=================================
				//ZipEntry들 분석완료.
			}catch(MalformedURLException e){
				throw new TransformerException(e);
			}catch(IOException e){
				throw new TransformerException(e);
			}finally{
				// Any failure, including the COL0005 and COL0006 errors, leaves constructed false,
				// so the archive is closed here and no open handle leaks out of the constructor.
				if( !constructed && zipFile!=null ){
					try{
						zipFile.close();
					}catch(IOException e){
						// the original exception is the one reported
					}
					zipFile = null;
				}
			}
		}//constructor
		
		protected Object _next(){
			if( iterator.hasNext() ){
				return iterator.next();
			}else{
				return null;
			}
		}
		/**
		 * Safe to call repeatedly, because the field is cleared even when closing fails.
		 */
		public void close() throws XQueryException{
			if( zipFile!=null ){
				try{
					zipFile.close();
				}catch(IOException e){
					throw new XQueryException(e);
				}finally{
					zipFile = null;
				}
			}
		}
	}//zip
	
	/**
	 * converter:http://host.example/?/../a.xml;
	 * 
	 */
	private static class ConverterIterator implements Iterator, ClosableResource{
		/**
		 * Ends in '?' and is put in front of every URI that the wrapped iterator yields.
		 */
		private final String baseUriConverter;
		private Iterator iter;
		
		public ConverterIterator(String baseUriConverter, Iterator iter){
			assert( baseUriConverter!=null );
			assert( iter!=null );
			
			this.baseUriConverter = baseUriConverter;
			this.iter = iter;
		}
		
		/**
		 * Passes closing on to the wrapped iterator when it owns a resource, such as an open
		 * archive, and then drops the reference.
		 */
		public void close() throws XQueryException{
			if( iter!=null ){
				try{
					if( iter instanceof ClosableResource ){
						((ClosableResource)iter).close();
					}
				}finally{
					iter = null;
				}
			}
		}

		public boolean hasNext(){
			return iter.hasNext();
		}
		public Object next(){
			return baseUriConverter + (String)iter.next();
		}

		public void remove(){
			iter.remove();
		}		
	}

	public static class CollectionOptions{
		public String regex = null;
		public boolean recurse = false;
		public Comparator sortComparator = null;
		
		/**
		 * The query is split on ';' into key=value tokens. A token is skipped when it has no '=',
		 * or when '=' comes first or last. Unknown keys and sort letters raise errors. A null
		 * query returns the defaults: no pattern, no recursion and no sort.
		 */
		public static CollectionOptions parseQuery(String query, ComparatorFactory comparatorFactory) throws TransformerException{
			assert(comparatorFactory!=null);
			CollectionOptions options = new CollectionOptions();
			
			boolean xqueryRegex = false;
			if( query!=null ){
				StringTokenizer tokenizer = new StringTokenizer(query, ";");
				while( tokenizer.hasMoreTokens() ){
					String tok = tokenizer.nextToken();
					int eq = tok.indexOf('=');
					if( !(eq>0 && eq<tok.length()-1) ){ continue; }
					String keyword = tok.substring(0, eq);
					String value = tok.substring(eq+1);
					
					if( keyword.equals("select") ){
						options.regex =value;
					}else if( keyword.equals("xquery-regex") ){
						xqueryRegex = "yes".equals(value);
					}else if( keyword.equals("recurse") ){
						options.recurse = "yes".equals(value);
					}else if( keyword.equals("sort") ){
						// Sort letters: 'a' sorts by name, 't' by modification time and 'r'
						// reverses the order. "r" alone sets no comparator, so the natural listing
						// order remains.
						boolean byName = false;
						boolean byTime = false;
						boolean descending = false;
						for( int ix=0, len=value.length(); ix<len; ++ix ){
							char c = value.charAt(ix);
							switch(c){
							case 'a': byName = true; break;
							case 't': byTime = true; break;
							case 'r': descending = true; break;
							default:
								String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0003", new Object[]{Character.toString(c) });
								throw new TransformerException(msg);
							}
						}
						boolean ascending = !descending;
						if(byName && byTime){
							String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0004");
							throw new TransformerException(msg);
						}
						if( byName ){
							options.sortComparator = comparatorFactory.createNameComparator(ascending);
							assert(options.sortComparator!=null);
						}else if( byTime ){
							options.sortComparator = comparatorFactory.createLastModifiedComparator(ascending);
							assert(options.sortComparator!=null);
						}
					}else{
						String msg = XQXMLMessage.Messages.getMessageWithoutPrefix("COL0002", new Object[]{keyword});
						throw new TransformerException(msg);
					}
					
				}//while
				// This conversion runs after the loop, so xquery-regex may come before or after
				// select. Unless xquery-regex=yes, select is a glob: '.' is literal, '*' matches
				// any run, and the result is anchored, so "*.xml" becomes "^.*\.xml$".
				if( !xqueryRegex && options.regex !=null ){
					FastStringBuffer sb = new FastStringBuffer(options.regex.length() + 6);
					sb.append('^');
					for( int i=0; i<options.regex.length(); ++i ){
						char c = options.regex.charAt(i);
						if( c=='.' ){
							sb.append("\\.");
						}else if( c=='*' ){
							sb.append(".*");
						}else{
							sb.append(c);
						}
					}
					sb.append('$');
					options.regex = sb.toString();
				}
			}
			return options;
		}
		
		private CollectionOptions(){}
	}
	
	/**
	 * Lets the option parser build sort comparators without knowing whether it is ordering File
	 * objects or ZipEntry objects.
	 */
	public interface ComparatorFactory{
		Comparator createNameComparator(boolean ascending);
		Comparator createLastModifiedComparator(boolean ascending);
	};
	
	private static class FileComparatorFactory implements ComparatorFactory{
		public Comparator createLastModifiedComparator(boolean ascending){
			return new FileLastModifiedComparator(ascending);
		}
		public Comparator createNameComparator(boolean ascending){
			return new FileNameComparator(ascending);
		}
	}
	
	private static class ZipEntryComparatorFactory implements ComparatorFactory{
		public Comparator createLastModifiedComparator(boolean ascending){
			return new ZipEntryLastModifiedComparator(ascending);
		}
		public Comparator createNameComparator(boolean ascending){
			return new ZipEntryNameComparator(ascending);
		}
	}
	
	public static abstract class AbstractNameComparator implements Comparator{
		private final boolean ascending; 
		
		public AbstractNameComparator(boolean ascending){
			this.ascending = ascending;
		}

		/**
		 * Uses String.compareTo, so ordering is case-sensitive by character code, and descending
		 * order simply swaps the operands.
		 */
		public final int compare(Object o1, Object o2){
			String n1 = getName(o1);
			String n2 = getName(o2);
			
			return ascending ? n1.compareTo(n2) : n2.compareTo(n1);
		}
		
		protected abstract String getName(Object o);
	}
	
	private static class FileNameComparator extends AbstractNameComparator{
		public FileNameComparator(boolean ascending){
			super(ascending);
		}
		protected String getName(Object o){
			return ((File)o).getName();
		}
	}
	
	private static class ZipEntryNameComparator extends AbstractNameComparator{
		public ZipEntryNameComparator(boolean ascending){
			super(ascending);
		}
		protected String getName(Object o){
			// Only the part after the last '/' counts, so entries in different folders are ordered
			// by file name and not by path.
			String name = ((ZipEntry)o).getName();
			int ix = name.lastIndexOf('/');
			return name.substring(ix+1);
		}
	}
	
	public static abstract class AbstractLastModifiedComparator implements Comparator{
		private final boolean ascending; 
		
		public AbstractLastModifiedComparator(boolean ascending){
			this.ascending = ascending;
		}
		/**
		 * Explicit comparisons are used instead of subtracting, because the difference of two long
		 * times cast to int could overflow and flip the sign.
		 */
		public final int compare(Object o1, Object o2){
			long lm1 = lastModified(o1);
			long lm2 = lastModified(o2);
			if( ascending ){
				return (lm1==lm2) ? 0 : (lm1>lm2 ? 1 : -1);
			}else{
				return (lm2==lm1) ? 0 : (lm2>lm1 ? 1 : -1);				
			}
		}
		protected abstract long lastModified(Object o);
	}
	
	private static class FileLastModifiedComparator extends AbstractLastModifiedComparator{
		public FileLastModifiedComparator(boolean ascending){
			super(ascending);
		}
		protected long lastModified(Object o){
			return ((File)o).lastModified();
		}
	}
	
	private static class ZipEntryLastModifiedComparator extends AbstractLastModifiedComparator{
		public ZipEntryLastModifiedComparator(boolean ascending){
			super(ascending);
		}
		protected long lastModified(Object o){
			// ZipEntry.getTime returns -1 when no time is recorded, so such entries sort as
			// oldest.
			return ((ZipEntry)o).getTime();
		}
	}
}
