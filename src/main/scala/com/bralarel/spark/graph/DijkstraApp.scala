/*
 * Builds a weighted, directed station graph with Spark GraphX, computes single-source shortest
 * paths with a Dijkstra loop, and reports the distance and route to one target station. Vertices
 * (id, name) and edges (source, destination, weight) are read from comma-separated text files by
 * getAddrs and getRoutes, turned into RDDs, and passed to dijkstra. That method returns the
 * original graph with each vertex holding its name plus a list of distance and predecessor path.
 * getShortestPath and main both follow this flow, and each can optionally draw the input and
 * result graphs in GraphStream windows before and after the computation.
 */
package com.bralarel.spark.graph

import scala.io.Source
import scala.collection.mutable.ArrayBuffer

import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.SystemUtils
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.graphx._
import org.apache.spark.rdd.RDD
import org.graphstream.graph.implementations.AbstractEdge
import org.graphstream.graph.implementations.SingleGraph
import org.graphstream.graph.implementations.SingleNode

object DijkstraApp{
  /**
   * Taken from the runtime class, so it is the object's simple class name; it serves as both the
   * Spark application name and the GraphStream graph id.
   */
  val appName = this.getClass.getSimpleName
  val charset = "UTF-8"
  
  /**
   * 根据地址站点XY坐标TXT, 线路TXT计算最短路径
   * @param vertexPath 地址站点XY坐标TXT path
   * @param edgePath 线路TXT path
   * @param startAddrId 出发站点ID
   * @param stopAddrId 到达站点ID 
   * @param graphShow 是否展示图
   * @return 最短路径
   * (stopAddrId, stopAddrName, totalDuration, List(addrIds))
   */
  def getShortestPath(vertexPath: String, edgePath: String, startAddrId: Long, stopAddrId: Long, graphShow: Boolean = false): (Long, String, Double, List[Long]) = {
    val conf = new SparkConf().setAppName(appName)
    // Only on Windows is a local master set here; on other systems the master must come from the
    // launch configuration or SparkContext creation fails.
    if(SystemUtils.IS_OS_WINDOWS){
      System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
      conf.setMaster("local[*]")
    }
    val sc = new SparkContext(conf)
    sc.setLogLevel("OFF")
 
    //顶点RDD
    val addrs: Array[(Long, String)] = if (StringUtils.isEmpty(vertexPath)) getAddrs() else getAddrs(vertexPath)
    // An empty or null path falls back to the default file argument of getAddrs; the same rule
    // applies to edges below.
    val vertices: RDD[(VertexId, String)] = sc.makeRDD(addrs) 
    //边RDD
    val routes: Array[Edge[Double]] = if(StringUtils.isEmpty(edgePath)) getRoutes() else getRoutes(edgePath)
    val edges: RDD[Edge[Double]] = sc.makeRDD(routes)
    
    //初始图
    val initGraph = Graph(vertices, edges)
    
    if(graphShow){
      val initGraphViz: SingleGraph = new SingleGraph(appName)
      initGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
      initGraphViz.setAttribute("ui.quality")
      initGraphViz.setAttribute("ui.antialias")
      
      // Each node id is the vertex id as a string, and its label is "id. name", for example "3.
      // Taiyuan".
      initGraph.vertices.collect().filter{_ != null}.foreach(vertex => {
        val id: Long = vertex._1
        val label: String = vertex._2.toString
        initGraphViz.addNode[SingleNode](id.toString()).addAttribute("ui.label", s"$id. $label")
      })
      
      initGraph.edges.collect().foreach{edge =>
        val srcIdStr: String = edge.srcId.toString()
        val dstIdStr: String = edge.dstId.toString()
        val attrStr: String = edge.attr.toString()
        // The edge id is "src-dst", the true flag makes the drawn edge directed, and its label is
        // the weight.
        initGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
      }
      
      initGraphViz.display
      println("==== 展示初始图 ====")
    }
    
    //最短路径图
    val spGraph =  dijkstra(initGraph, startAddrId)
    
    if(graphShow){
      val spGraphViz: SingleGraph = new SingleGraph(appName)
      spGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
      spGraphViz.setAttribute("ui.quality")
      spGraphViz.setAttribute("ui.antialias")

      // Here vertex._2 is the tuple (name, List(distance, path)), so its whole toString becomes
      // the label.
      spGraph.vertices.collect().foreach(vertex => {
        val id: Long = vertex._1
        val label: String = vertex._2.toString
        spGraphViz.addNode[SingleNode](id.toString()).addAttribute("ui.label", s"$id. $label")
      })
      
      spGraph.edges.collect().foreach{edge =>
        val srcIdStr: String = edge.srcId.toString()
        val dstIdStr: String = edge.dstId.toString()
        val attrStr: String = edge.attr.toString()
        spGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
      }
      
      spGraphViz.display
      println("==== 展示最短图 ====")
    }
    
    //查找到达站点
    val sp = spGraph.vertices.filter{vertex => vertex._1 == stopAddrId}.collect()
    
    // The context is stopped only after collect, so sp is already a local array and stays
    // readable.
    sc.stop()
    
    // An unknown stop id gives (0, null, 0.0, null); an unreachable but known stop gives
    // Double.MaxValue with an empty path, so the result is List(stopAddrId).
    if(sp.length > 0){
      val vertex = sp(0)  
      val stopId: Long = vertex._1
      val stopName: String = vertex._2._1
      val durat: Double = vertex._2._2(0).asInstanceOf[Double]
      // The stored path lists predecessors only, which is why stopAddrId is appended to the
      // returned list.
      val addrList: List[Long] = vertex._2._2(1).asInstanceOf[List[Long]]
      println(s"${vertex._1}:${vertex._2._1}=${vertex._2._2}")
      (stopId, stopName, durat, addrList:::List(stopAddrId))
    } else {
      (0L, null, 0D, null)
    }
  }

  /**
   * With the test data and origin 1: step one settles 1 and offers 2 (7, [1]) and 4 (5, [1]); then
   * 4 offers 6 (11, [1,4]); then 2 improves 5 to (14, [1,2]); then 6 gives 7 (22, [1,4,6]). Later
   * offers of 23 or more to 7 are rejected.
   */
  private def dijkstra(graph: Graph[String, Double], origin: VertexId) = {
    // 初始化图, vertex value是一个Tuple3[断点, 最小权重, 最多点集合], 原点的最小权重初始化为0, 其他顶点为Double的最大值.
    var g2: Graph[(Boolean, Double, List[VertexId]), Double] = graph.mapVertices{ 
      (vid, vname) => (false, if (vid == origin) 0 else Double.MaxValue, List[VertexId]())}
    
    // The range 0 to count-1 is inclusive, so the loop runs once per vertex.
    val vertexCount = graph.vertices.count() - 1
    
    //每个顶点做一次最短顶点延伸
    for(i <- 0L to vertexCount){
      // currentVertex为当前所在顶点(注: 第一次currentVertex其实就是源顶点, 因为它的最小权重为0.)
      val currentVertexId: VertexId = 
        // This picks the unvisited vertex with the smallest distance; when two are equal the fold
        // keeps the later one, b.
        g2.vertices
          .filter{vertex => !vertex._2._1}
          .fold((0L, (false, Double.MaxValue, List[VertexId]())))
            {(a, b) => if (a._2._2 < b._2._2) a else b}
          ._1
      
      //取得临接顶点的属性集合
      val newDists: VertexRDD[Tuple2[Double, List[VertexId]]] = g2.aggregateMessages[Tuple2[Double, List[VertexId]]](
        ctx => if (ctx.srcId == currentVertexId) {
          //originAttr为源顶点属性
          val originAttr: Tuple3[Boolean, Double, List[VertexId]] = ctx.srcAttr
          // Only out-edges of the current vertex send a message: the candidate distance is its
          // distance plus the edge weight, and the candidate path is its path with its own id
          // appended; the merge keeps the smaller distance.
          ctx.sendToDst(
              Tuple2(originAttr._2 + ctx.attr, originAttr._3 :+ ctx.srcId))
        },
        (a, b) => if (a._1 < b._1) a else b
        )
      
      // 从当前顶点出发和更新图
      g2 = g2.outerJoinVertices(newDists)((vid, vd, newDist) =>{
        // The current vertex becomes visited and the distance takes the minimum. On a tie the new
        // path replaces the old one, because the old path is kept only when it is strictly
        // shorter.
        val newDistVal: Tuple2[Double, List[VertexId]] = newDist.getOrElse((Double.MaxValue, List()))
        (vd._1 || vid == currentVertexId, math.min(vd._2, newDistVal._1), 
            if (vd._2 < newDistVal._1) vd._3 else newDistVal._2 )
      })
    }

    //重新将图与最短路径 vertexAttr集合连接
    graph.outerJoinVertices(g2.vertices)((vid, vd, dist) =>
        (vd, dist.getOrElse((false, Double.MaxValue,List())).productIterator.toList.tail))
  }
  
  /**
   * 根据路径访问地址XY站点
   */
  private def getAddrs(path: String = "src/main/resource/graphx/shortpath/warehouses.txt"): Array[(Long, String)] = {
    // Each line is "id,name"; a bad id throws NumberFormatException, and a line without a comma
    // throws an index error.
    val arr: ArrayBuffer[(Long, String)] = ArrayBuffer()
    val source = Source.fromFile(path, charset)
    val lines: Array[String] = try source.getLines().toArray finally source.close()
    lines.foreach{ line => 
      // The limit of 2 keeps any further commas inside the name, so "3,a,b" becomes (3, "a,b").
      val fields = line.split(",", 2)
      arr += Tuple2(fields(0).toLong, fields(1))
    }
    println("==== addr size:" + arr.size)
    arr.toArray
  } 
  
  /**
   * 根据路径访问地址之间距离的边
   */
  private def getRoutes(path: String = "src/main/resource/graphx/shortpath/routes.txt"): Array[Edge[Double]] = {
    val arr: ArrayBuffer[Edge[Double]] = ArrayBuffer()
    val source = Source.fromFile(path, charset)
    val lines: Array[String] = try source.getLines().toArray finally source.close()
    lines.foreach{ line => 
      val fields= line.split(",", 3)
      arr += Edge(fields(0).toLong, fields(1).toLong, fields(2).toDouble)
    }
    println("==== route size:" + arr.size)
    arr.toArray
  } 
  
  /**
   * Seven named vertices, and below them eleven directed weighted edges, a small graph that can be
   * checked by hand.
   */
  private def getTestAddrs(): Array[(Long, String)] = Array(
    (1L, "北京"), (2L, "石家庄"), (3L, "太原"), (4L, "天津"), 
    (5L, "成都"), (6L, "杭州"), (7L, "上海"))
  
  private def getTestRoutes(): Array[Edge[Double]] = Array(
    Edge(1L, 2L, 7.0), Edge(1L, 4L, 5.0), Edge(2L, 3L, 8.0), Edge(2L, 4L, 9.0), 
    Edge(2L, 5L, 7.0), Edge(3L, 5L, 5.0), Edge(4L, 5L, 15.0), Edge(4L, 6L, 6.0), 
    Edge(5L, 6L, 8.0), Edge(5L, 7L, 9.0), Edge(6L, 7L, 11.0))
  
  /**
   * Runs the same pipeline on the default files with fixed source 141 and target 124, and always
   * shows both graphs.
   */
  def main(args: Array[String]): Unit = {
    
    val conf = new SparkConf().setAppName(appName)
    if(SystemUtils.IS_OS_WINDOWS){
      System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
      conf.setMaster("local[*]")
    }
    val sc = new SparkContext(conf)
    sc.setLogLevel("OFF")
 
    //顶点RDD
    val addrs: Array[(Long, String)] = getAddrs()
    val vertices: RDD[(VertexId, String)] = sc.makeRDD(addrs) 
    //边RDD
    val routes: Array[Edge[Double]] = getRoutes()
    val edges: RDD[Edge[Double]] = sc.makeRDD(routes)
    //初始图
    val initGraph = Graph(vertices, edges)
    val initGraphViz: SingleGraph = new SingleGraph(appName)
    initGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
    initGraphViz.setAttribute("ui.quality")
    initGraphViz.setAttribute("ui.antialias")
    
    initGraph.vertices.collect().filter{_ != null}.foreach(vertex => {
      val id: Long = vertex._1
      val label: String = vertex._2.toString
      initGraphViz.addNode[SingleNode](id.toString()).addAttribute("ui.label", s"$id. $label")
    })
    
    initGraph.edges.collect().foreach{edge =>
      val srcIdStr: String = edge.srcId.toString()
      val dstIdStr: String = edge.dstId.toString()
      val attrStr: String = edge.attr.toString()
      initGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
    }
    
    initGraphViz.display
    println("==== 展示初始图 ====")
    
    //最短路径图
    val spGraph =  dijkstra(initGraph,141L)
    val spGraphViz: SingleGraph = new SingleGraph(appName)
    spGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
    spGraphViz.setAttribute("ui.quality")
    spGraphViz.setAttribute("ui.antialias")

    spGraph.vertices.collect().foreach(vertex => {
      val id: Long = vertex._1
      val label: String = vertex._2.toString
      spGraphViz.addNode[SingleNode](id.toString()).addAttribute("ui.label", s"$id. $label")
    })
    
    spGraph.edges.collect().foreach{edge =>
      val srcIdStr: String = edge.srcId.toString()
      val dstIdStr: String = edge.dstId.toString()
      val attrStr: String = edge.attr.toString()
      spGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
    }
    
    spGraphViz.display
    println("==== 展示最短图 ====")
    
    //查找某个站点的最短路径
    val sp = spGraph.vertices.filter{vertex => vertex._1 == 124L}.collect()
    // The if has no else branch, so end is typed Any and prints "()" when vertex 124 is absent.
    val end = 
      if(sp.length > 0){
        val vertex = sp(0)
        val stopId: Long = vertex._1
        val stopName: String = vertex._2._1
        val durat: Double = vertex._2._2(0).asInstanceOf[Double]
        val addrList: List[Long] = vertex._2._2(1).asInstanceOf[List[Long]]:::List(124L)
        println(s"${vertex._1}:${vertex._2._1}=${vertex._2._2}")
        (stopId, stopName, durat, addrList)
      }
    
    sc.stop()
    println(end)
    
  }
}
